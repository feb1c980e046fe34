/*
 * Resolves every profile's parent chain depth-first, mapping each name to the profile merged with
 * its fully resolved parent. resolvedProfiles memoizes finished names so shared parents are
 * resolved once, while path holds the chain currently being followed so that meeting a name
 * already on it reports a cycle.
 */
package io.ralraro.arazzo.internal.profile

internal class ProfileInheritance<Partial : PartialProfile<*, Partial>>(
    private val profiles: Map<String, Partial>
) {
    fun resolveAll(): Map<String, Partial> {
        val resolvedProfiles = LinkedHashMap<String, Partial>()
        val path = mutableListOf<String>()

        profiles.keys.forEach { profileName ->
            resolveProfile(resolvedProfiles, path, profileName)
        }

        return resolvedProfiles.toMap()
    }

    private fun resolveProfile(
        resolvedProfiles: LinkedHashMap<String, Partial>,
        path: MutableList<String>,
        profileName: String
    ): Partial {
        // A memoized hit returns before the cycle check, so a finished parent reached again from
        // another child is not taken for a cycle.
        resolvedProfiles[profileName]?.let { return it }

        val cycleStart = path.indexOf(profileName)
        if (cycleStart >= 0) {
            // For example, with a extends b and b extends a, path is [a, b] when a comes up again,
            // giving "a -> b -> a".
            val cycle = (path.drop(cycleStart) + profileName).joinToString(" -> ")
            throw ProfileException("Profile inheritance cycle detected: $cycle")
        }

        val profile = profiles[profileName] ?: throw ProfileException("Profile '$profileName' does not exist")
        path += profileName

        val resolvedProfile = profile.parentProfileName?.let { parentName ->
            if (parentName.isBlank()) {
                throw ProfileException("Profile '$profileName' must have a non-blank string 'extends' value")
            }

            if (parentName !in profiles) {
                throw ProfileException("Profile '$profileName' extends unknown profile '$parentName'")
            }

            profile.merge(resolveProfile(resolvedProfiles, path, parentName))
        } ?: profile

        // Popping once the parent is merged keeps path limited to the chain still in progress.
        path.removeAt(path.lastIndex)
        resolvedProfiles[profileName] = resolvedProfile
        return resolvedProfile
    }
}
