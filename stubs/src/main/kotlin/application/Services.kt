// Stand-in for the missing shared library: service discovery used by the application.* commands.
package application

import java.util.ServiceConfigurationError
import java.util.ServiceLoader

/** The implementations of [type] registered in META-INF/services; a provider that cannot be loaded is skipped. */
internal fun <T> loadServices(type: Class<T>): List<T> {
    val iterator = ServiceLoader.load(type).iterator()
    val services = mutableListOf<T>()
    while (true) {
        try {
            if (!iterator.hasNext()) break
            services.add(iterator.next())
        } catch (e: ServiceConfigurationError) {
            System.err.println("Skipping a ${type.simpleName}: ${e.message}")
        }
    }
    return services
}
