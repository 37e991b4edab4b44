/*
 * Carries the settings for planning a meeting as one read-only value, with a default for every
 * field except the name.
 */
package net.evtenia.call

/**
 * Being a data class, equality, hashCode and copy cover all twelve fields, and startMs stays null
 * unless given.
 */
data class MeetingPlan(
    val name: String,
    val description: String = "",
    val startMs: Long? = null,
    val duration: Int = 60,
    val recurrence: String = "none",
    val password: String = "",
    val waiting: Boolean = false,
    val guests: Boolean = true,
    val e2ee: Boolean = false,
    val joinBeforeHost: Boolean = true,
    val invitees: List<Long> = emptyList(),
    val expires: String = "never",
)
