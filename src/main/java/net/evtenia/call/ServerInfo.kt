/*
 * Describes a server as returned by Api.config: its name, version and feature flags.
 */
package net.evtenia.call

data class ServerInfo(
    val host: String,
    val name: String,
    val version: String,
    val meetings: Boolean,
    val phone: Boolean,
    val relay: Boolean,
    val signIn: String,
    val portalHost: String,
    val appPush: Boolean = false,
)
