package net.evtenia.call

object Server {

    /**
     * Normalizes user input into a bare host (e.g. "meet.example"),
     * or null if it doesn't look like a hostname.
     */
    fun normalize(input: String): String? {
        val s = input.trim().lowercase()
            .removePrefix("https://").removePrefix("http://")
            .substringBefore('/').substringBefore('?').substringBefore('#')
        // Port allowed
        return if (s.matches(Regex("^[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+(:\\d{2,5})?$"))) s else null
    }

    /** Checks the host by fetching its config. */
    suspend fun check(host: String): Result<ServerInfo> = runCatching { Api.config(host) }
}
