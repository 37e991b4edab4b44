package net.evtenia.call

object Meetings {
    // Reception state for the room. Password/Key/Waiting sit between joining and being in.
    enum class Phase { Idle, Joining, Password, Key, Waiting, In, Ended }

    // A floating reaction, tagged with who sent it.
    data class Reaction(val pid: Long, val emoji: String, val at: Long)

    // Network quality level with its display label.
    enum class Net(val label: String) {
        /**
         * Declared best to worst, so the ordinal rises as quality drops. The label holds the
         * spaced text a constant name can't, so VeryWeak shows as "Very weak".
         */
        Excellent("Excellent"),
        Good("Good"),
        Weak("Weak"),
        VeryWeak("Very weak"),
    }

    // Link statistics: round trip, loss, jitter and rates against a budget.
    data class NetStats(
        val rtt: Int? = null,
        val loss: Double = 0.0,
        val jitter: Int? = null,
        val sendKbps: Int? = null,
        val recvKbps: Int? = null,
        val budgetKbps: Int? = null,
    )

// Room permissions: who may chat and share, and whether unmute and video are allowed.
data class Perms(
    val chat: String = "all",
    val share: String = "all",
    val unmute: Boolean = true,
    val video: Boolean = true,
)

    /**
     * All fields are read-only, so any change means building a new instance. Being a plain class
     * rather than a data class, it has no generated copy, and two instances with equal fields
     * still compare unequal.
     */
    class Ui(
        val phase: Phase = Phase.Idle,
        val roomId: String = "",
        val roomName: String = "",
        val note: String = "",
        val me: Member? = null,
        val people: List<Member> = emptyList(),
        val micOn: Boolean = true,
        val camOn: Boolean = true,
        val frontCam: Boolean = true,
        val speaker: Boolean = true,
        val hand: Boolean = false,
        val chat: List<Line> = emptyList(),
        val unread: Int = 0,
        val lobby: List<Knock> = emptyList(),
        val since: Long = 0L,
        val forcedMute: Boolean = false,
        val e2ee: Boolean = false,
        val safety: String = "",
        val undecryptable: Set<Long> = emptySet(),
        val perms: Perms = Perms(),
        // Pids, 0 = off.
        val spotlight: Long = 0L,
        val pinned: Long = 0L,
        val locked: Boolean = false,
        val camForced: Boolean = false,
        val reactions: List<Reaction> = emptyList(),
        val sharing: Boolean = false,
        val net: Net? = null,
        val stats: NetStats = NetStats(),
        val audioOnly: Boolean = false,
        val autoAudioOnly: Boolean = false,
        val sending: Int = 720,
        val ptt: Boolean = false,
        val interrupted: Boolean = false,
        val captions: List<Caption> = emptyList(),
        val transcript: List<Caption> = emptyList(),
        val flagged: Map<Long, List<String>> = emptyMap(),
        val notes: String = "",
        val notesBy: String = "",
    ) {
        // Pid of the first person sharing, or 0 if nobody is.
        val presenter: Long get() = people.firstOrNull { it.sharing }?.pid ?: 0L
        // True only when the role string is exactly "host". A null me gives false rather than an
        // error.
        val host: Boolean get() = me?.role == "host"
        // False while me is null, so nobody counts as a moderator before their own member entry
        // exists.
        val mod: Boolean get() = me != null && me.mod
        // The pin, then the spotlight, as long as that person is still present (in people or me);
        // otherwise the presenter.
        val focus: Long get() = pinned.takeIf { it != 0L && (people.any { p -> p.pid == it } || me?.pid == it) }
            ?: spotlight.takeIf { it != 0L && (people.any { p -> p.pid == it } || me?.pid == it) }
            ?: presenter
    }
}
