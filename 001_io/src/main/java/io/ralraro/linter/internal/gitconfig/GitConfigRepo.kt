/*
 * Fetches a shared linter config from a remote git repo into a local checkout and finds the config
 * file inside it. load takes the token from its argument or tokenProvider and, when no branch is
 * given, gets the default branch via ls-remote. It then maps url plus branch to a hashed folder
 * under worktreeRoot/repos, makes a shallow clone or fetches and hard-resets, checks the config
 * path, and reads HEAD. Every git call goes through runGit, which sets up the environment with
 * configureGitEnv and turns failures into auth, transient-network or argument exceptions with the
 * token redacted. The cleanup helpers use the same hashing, so a url and branch pair always maps
 * to the same folder.
 */
package io.ralraro.linter.internal.gitconfig

import java.io.File
import java.net.URI
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Base64
import java.util.Comparator
import java.util.concurrent.CancellationException
import kotlin.concurrent.thread

object GitConfigRepo {
    const val CONFIG_FILE_NAME = "ralraro-linter.yaml"

    /**
     * A mutable global: replacing it changes the token that load, getDefaultBranch, withToken and
     * redact use whenever the caller passes none.
     */
    var tokenProvider: () -> String? = ::readTokenFromEnv

    fun load(
        url: String,
        configPath: String?,
        worktreeRoot: Path,
        token: String? = null,
        branch: String? = null,
    ): RemoteConfigResolution {
        require(url.isNotBlank()) { "Config repo URL must not be blank." }
        // Only a null argument falls back to the provider; an explicit blank token is kept as is.
        val resolvedToken = token ?: tokenProvider()
        // The token goes only to https URLs, and only in a header given through the environment,
        // so it stays out of the git arguments and the checkout's stored remote URL.
        val authToken = resolvedToken.takeIf { url.startsWith("https://") }
        // The branch must be known before the folder is chosen, because it is part of the hash; an
        // explicit "main" and a default branch that resolves to "main" give the same folder.
        val resolvedBranch = branch ?: determineDefaultBranch(url, authToken)
        val checkout = repoDirFor(url, resolvedBranch, worktreeRoot)
        // True after a fresh clone, or when the fetched tip differed from the local HEAD and the
        // tree was reset.
        val changed = cloneOrRefresh(url, resolvedBranch, checkout, authToken)
        val configFile = resolveConfigPath(checkout, configPath, url)
        // Read after the refresh, so the commit matches the checked-out files.
        val commit = revParse("HEAD", checkout, resolvedToken)
        return RemoteConfigResolution(
            checkout,
            configFile,
            changed,
            resolvedBranch,
            commit,
        )
    }

    fun getDefaultBranch(url: String, token: String? = null): String {
        val resolvedToken = token ?: tokenProvider()
        return determineDefaultBranch(url, resolvedToken.takeIf { url.startsWith("https://") })
    }

    fun withToken(url: String, token: String? = tokenProvider()): String {
        val resolvedToken = token
        if (resolvedToken.isNullOrBlank()) return url
        if (!url.startsWith("https://")) return url
        val withoutScheme = url.removePrefix("https://")
        val afterAuth = withoutScheme.substringAfter("@")
        return "https://$resolvedToken@$afterAuth"
    }

    /**
     * Groups checkout folders by normalized url and branch from two sources. The first is the
     * hashed folder expected for every pair in used, whether or not it exists. The second is each
     * existing folder under repos whose origin remote and current branch match a used pair, which
     * catches folders hashed from a url that differed only in user info.
     */
    fun collectCheckoutsByRepo(used: Map<String, Set<String>>, checkoutRoot: Path): Map<Pair<String, String>, Set<Path>> {
        val checkoutMap = mutableMapOf<Pair<String, String>, MutableSet<Path>>()
        // If two keys normalize to the same url, mapKeys keeps only the later branch set.
        val normalizedUsed = used.mapKeys { (url, _) -> normalizeUrl(url) }
        used.forEach { (url, checkouts) ->
            checkouts.forEach { branch ->
                checkoutMap.getOrPut(normalizeUrl(url) to branch) { mutableSetOf() }
                    .add(repoDirFor(url, branch, checkoutRoot))
            }
        }

        val reposDir = checkoutRoot.resolve("repos")
        if (!Files.exists(reposDir)) return checkoutMap.mapValues { it.value.toSet() }

        val dirs = Files.list(reposDir).use { it.toList() }
        dirs.forEach { dir ->
            if (!Files.isDirectory(dir)) return@forEach
            if (!Files.isDirectory(dir.resolve(".git"))) return@forEach
            // Any git failure skips the folder instead of failing the whole scan; a detached HEAD
            // prints an empty branch, which never matches.
            val info = runCatching {
                val remoteUrl = normalizeUrl(runGit(listOf("remote", "get-url", "origin"), dir, null).trim())
                val branch = runGit(listOf("branch", "--show-current"), dir, null).trim()
                val allowedBranches = normalizedUsed[remoteUrl]
                if (allowedBranches != null && branch in allowedBranches) remoteUrl to branch else null
            }.getOrNull() ?: return@forEach
            checkoutMap.getOrPut(info) { mutableSetOf() }.add(dir)
        }
        return checkoutMap.mapValues { it.value.toSet() }
    }

    /**
     * Tries every path even after a failure and returns false if any deletion threw; a tree that
     * failed partway may stay partly deleted.
     */
    fun deleteAllPaths(paths: Set<Path>): Boolean {
        var allDeleted = true
        paths.forEach { path ->
            val result = runCatching { deleteRecursively(path) }
            if (result.isFailure) {
                allDeleted = false
            }
        }
        return allDeleted
    }

    fun deleteCheckout(url: String, branch: String, checkoutRoot: Path) {
        val checkout = repoDirFor(url, branch, checkoutRoot)
        deleteRecursively(checkout)
    }

    /**
     * A blank configPath is treated like null. After normalizing, the path must still start with
     * the checkout, so "a/../../x", which normalizes to "../x", is rejected.
     */
    private fun resolveConfigPath(checkout: Path, configPath: String?, url: String): Path {
        val relative = if (configPath.isNullOrBlank()) {
            defaultConfigPath(checkout)
        } else {
            relativePath(configPath)
        }
        val resolved = checkout.resolve(relative).normalize()
        val configName = configPath?.takeIf { it.isNotBlank() } ?: CONFIG_FILE_NAME
        require(resolved.startsWith(checkout)) {
            "Config path '$configName' must stay within the fetched config repo."
        }
        require(Files.exists(resolved)) {
            "Config file '$configName' was not found in config repo '$url'."
        }
        return resolved
    }

    private fun relativePath(configPath: String): Path {
        // Path.of throws InvalidPathException for strings the filesystem cannot represent.
        val parsed = Path.of(configPath)
        require(!parsed.isAbsolute) {
            "Config path '$configPath' must be relative when --config-repo-url is used."
        }
        return parsed.normalize()
    }

    private fun defaultConfigPath(checkout: Path): Path {
        val defaultPath = Path.of(CONFIG_FILE_NAME)
        require(Files.exists(checkout.resolve(defaultPath))) {
            "No config file was provided and '$CONFIG_FILE_NAME' was not found at the root of the fetched config repo. Use --config if your config file is stored somewhere else in the repo."
        }
        return defaultPath
    }

    private fun cloneOrRefresh(url: String, branch: String, checkout: Path, token: String?): Boolean {
        Files.createDirectories(checkout.parent)
        if (!isGitRepo(checkout)) {
            // A folder with no .git, such as one left by an interrupted clone, is removed so git
            // clone gets a missing target.
            if (Files.exists(checkout)) deleteRecursively(checkout)
            cloneRepo(url, branch, checkout, token)
            return true
        }
        return refreshRepo(url, branch, checkout, token)
    }

    private fun cloneRepo(url: String, branch: String, target: Path, token: String?) {
        System.err.println("Cloning config repo...")
        // Depth 1 with --branch fetches only the tip commit of that branch.
        runGit(listOf("clone", "--depth", "1", "--branch", branch, url, target.toAbsolutePath().toString()), token = token)
    }

    private fun refreshRepo(url: String, branch: String, checkout: Path, token: String?): Boolean {
        // Fetches from the given url instead of the stored remote. The leading "+" forces
        // origin/branch to move even when the new tip does not fast-forward.
        runGit(listOf("fetch", "--depth", "1", url, "+refs/heads/$branch:refs/remotes/origin/$branch"), checkout, token)
        val remoteHead = revParse("HEAD", checkout, token)
        val upstreamHead = revParse("origin/$branch", checkout, token)
        // Compares the local HEAD with the fetched tip; when they are equal, nothing is reset and
        // the result is "unchanged".
        if (remoteHead == upstreamHead) return false

        System.err.println("Refreshing config repo...")
        // checkout -B points the local branch at the fetched tip, reset --hard discards edits to
        // tracked files, and clean -fd removes untracked files and folders.
        runGit(listOf("checkout", "--force", "-B", branch, "origin/$branch"), checkout, token)
        runGit(listOf("reset", "--hard", "origin/$branch"), checkout, token)
        runGit(listOf("clean", "-fd"), checkout, token)
        return true
    }

    private fun isGitRepo(dir: Path): Boolean {
        return Files.isDirectory(dir) && Files.exists(dir.resolve(".git"))
    }

    private fun revParse(ref: String, checkout: Path, token: String?): String {
        return runGit(listOf("rev-parse", ref), checkout, token).trim()
    }

    private fun determineDefaultBranch(url: String, token: String?): String {
        System.err.println("Determining default branch for config repo...")
        // The matching output line looks like "ref: refs/heads/main\tHEAD", followed by a line
        // with the commit hash and HEAD.
        val output = runGit(listOf("ls-remote", "--symref", url, "HEAD"), token = token)
        val refLine = output.lineSequence().firstOrNull { it.startsWith("ref: refs/heads/") && it.endsWith("\tHEAD") }
        require(refLine != null) {
            redact(
                "Failed to determine the default branch for config repo '$url'.",
                token,
            )
        }
        // "ref: refs/heads/release/x\tHEAD" yields "release/x", so slashes in branch names are
        // kept.
        return refLine.removePrefix("ref: refs/heads/").substringBefore('\t')
    }

    private fun sha256Hex(input: String): String {
        val sha = MessageDigest.getInstance("SHA-256")
        val bytes = sha.digest(input.toByteArray(StandardCharsets.UTF_8))
        // 32 digest bytes become 64 lowercase hex characters; %x formats a negative Byte as its
        // unsigned value, so each byte stays two digits.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * The NUL separator keeps ("a","bc") and ("ab","c") apart. Hashing gives a fixed-length folder
     * name whatever characters the url holds. The url is not normalized here, so a url with and
     * without user info maps to different folders.
     */
    private fun repoDirFor(url: String, branch: String, checkoutRoot: Path): Path =
        checkoutRoot.resolve("repos").resolve(sha256Hex("$url\u0000$branch"))

    /**
     * Returns the raw url when it cannot be parsed or stripUserInfo gives null.
     */
    private fun normalizeUrl(url: String): String {
        val parsed = runCatching { URI(url) }.getOrNull() ?: return url
        val stripped = parsed.stripUserInfo()
        val uri = stripped ?: return url
        return uri.toString()
    }

    /**
     * With dir null, git runs in the JVM's current working directory.
     */
    private fun runGit(args: List<String>, dir: Path? = null, token: String?): String {
        val command = listOf("git") + args
        val processBuilder = ProcessBuilder(command)
        configureGitEnv(processBuilder.environment(), token)
        processBuilder.redirectErrorStream(false)
        dir?.let { processBuilder.directory(it.toFile()) }

        val process = processBuilder.start()
        var error = ""
        // stderr is drained on its own thread while this thread reads stdout; reading them one
        // after the other could block forever if git filled the stderr pipe. join makes sure error
        // is fully set before it is read.
        val errorReader = thread { error = process.errorStream.bufferedReader().readText() }
        val output = process.inputStream.bufferedReader().readText()
        errorReader.join()
        // On interrupt, the process is killed, the interrupt flag is restored, and the error is
        // rethrown as a cancellation.
        val exitCode = try {
            process.waitFor()
        } catch (e: InterruptedException) {
            process.destroyForcibly()
            Thread.currentThread().interrupt()
            throw CancellationException("Git operation interrupted.").also { it.initCause(e) }
        }
        if (exitCode != 0) {
            // Prefers stderr, then stdout, then a generic message naming the git arguments.
            val message = error.ifBlank { output }.trim().ifBlank { "git ${args.joinToString(" ")} failed." }
            val withPathDebug = buildString {
                append(message)
                append("\n")
                append("PATH: ")
                append(processBuilder.environment()["PATH"])
            }
            // PATH is added to help diagnose a git binary that cannot be found; the token is then
            // masked.
            val redacted = redact(withPathDebug, token)
            // Checked before the network test, so a message matching both lists is reported as a
            // rejected token.
            if (isAuthError(message)) {
                throw AccessTokenRejectedException()
            }
            // Transient failures become ConfigException; all others become
            // IllegalArgumentException, the same type require throws.
            throw if (isTransientNetworkError(message)) ConfigException(redacted) else IllegalArgumentException(redacted)
        }
        return output
    }

    private fun configureGitEnv(env: MutableMap<String, String>, token: String?) {
        // Avoid SSH prompts in non-interactive environments.
        env["GIT_SSH_COMMAND"] = "ssh -o BatchMode=yes"
        env["GIT_TERMINAL_PROMPT"] = "0"

        // The token is sent as the Basic user name, as a token in the URL's user part was, through
        // config given in the environment and added after any entries the caller already set.
        if (!token.isNullOrBlank()) {
            // Appends after the caller's entries: if GIT_CONFIG_COUNT is already 2, this writes
            // KEY_2 and VALUE_2 and sets the count to 3.
            val index = env["GIT_CONFIG_COUNT"]?.toIntOrNull() ?: 0
            env["GIT_CONFIG_KEY_$index"] = "http.extraHeader"
            env["GIT_CONFIG_VALUE_$index"] = "Authorization: Basic " + Base64.getEncoder().encodeToString("$token:".toByteArray(StandardCharsets.UTF_8))
            env["GIT_CONFIG_COUNT"] = (index + 1).toString()
        }

        // Ensure common Git install locations are present so `git` is discoverable.
        val preferredPaths = if (isWindows()) {
            emptyList()
        } else {
            listOf("/usr/bin", "/usr/local/bin", "/opt/homebrew/bin")
        }

        val existing = env["PATH"].orEmpty()
        // The preferred folders go after the existing ones, so the caller's PATH is searched
        // first. "/usr/bin:/bin" becomes "/usr/bin:/bin:/usr/local/bin:/opt/homebrew/bin", with
        // blanks and duplicates dropped.
        val parts = (existing.split(File.pathSeparator) + preferredPaths)
            .filter { it.isNotBlank() }
            .distinct()
        env["PATH"] = parts.joinToString(File.pathSeparator)
    }

    fun redact(text: String, token: String? = tokenProvider()): String {
        if (token.isNullOrBlank()) return text
        // A plain substring replace, so every occurrence of the raw token in the text is masked.
        return text.replace(token, "***")
    }

    private fun isWindows(): Boolean = System.getProperty("os.name").lowercase().contains("win")

    private fun isAuthError(text: String): Boolean {
        val needles = listOf(
            // Common Git / provider auth wording
            "authentication failed",
            "invalid username or password",
            "invalid username or token",
            "http basic: access denied",
            "password authentication is not supported",

            // Common HTTP status surfaces used by git/curl
            "http 401",
            "http 403",
            "returned error: 401",
            "returned error: 403",
        )
        // Case-insensitive substring match against git's combined error text.
        return needles.any { text.contains(it, ignoreCase = true) }
    }

    private fun isTransientNetworkError(text: String): Boolean {
        val needles = listOf(
            // DNS / connectivity
            "could not resolve host",
            "could not resolve proxy",
            "failed to connect",
            "connection timed out",
            "operation timed out",
            "connection reset",
            "network is unreachable",
            "temporary failure in name resolution",
            "unexpected disconnect",
            "remote end hung up",
            "connection refused",
            "no route to host",

            // Common HTTP capacity/server signals
            "http 429",
            "http 5",
            "returned error: 429",
            "returned error: 5",

            // curl / HTTP2 / transport flakiness
            "http/2 stream",
            "http2 stream",
            "curl 92",
            "curl 56",

            // TLS flakiness symptoms
            "gnutls_handshake() failed",
            "ssl_error_syscall",
            "tls handshake timeout",
            "tls connection was non-properly terminated",
            "schannel: failed to receive handshake",
        )
        // The prefixes "http 5" and "returned error: 5" cover every 5xx status code.
        return needles.any { text.contains(it, ignoreCase = true) }
    }

    /**
     * A missing path does nothing. Reverse order puts children before their parents, so each
     * folder is empty by the time it is deleted.
     */
    private fun deleteRecursively(path: Path) {
        if (!Files.exists(path)) return
        Files.walk(path).use { stream ->
            stream.sorted(Comparator.reverseOrder()).forEach(Files::deleteIfExists)
        }
    }

    private fun readTokenFromEnv(): String? {
        // Null when the variable is not set, which leaves the token unset.
        return System.getenv("CENTRAL_CONFIG_REPO_TOKEN")
    }
}
