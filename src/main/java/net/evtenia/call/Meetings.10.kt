package net.evtenia.call

class Meetings {

    enum class Phase { Idle, Joining, Password, Key, Waiting, In, Ended }

    /**
     * label holds the display text, which differs from the constant name only for VeryWeak, so
     * show label rather than name.
     */
    enum class Net(val label: String) { Excellent("Excellent"), Good("Good"), Weak("Weak"), VeryWeak("Very weak") }

    /**
     * Immutable snapshot of the call screen; change fields through copy(), and note that equality
     * compares every field, lists and maps included.
     */
    data class Ui(
        val phase: Phase, val roomId: String, val roomName: String, val note: String,
        val me: Member?, val people: List<Member>,
        val micOn: Boolean, val camOn: Boolean, val frontCam: Boolean, val speaker: Boolean, val hand: Boolean,
        val chat: List<Line>, val unread: Int,
        val lobby: List<Knock>, val since: Long,
        val forcedMute: Boolean,
        val e2ee: Boolean, val safety: String,
        val undecryptable: Set<Long>,
        val perms: Perms, val spotlight: Long, val pinned: Long,
        val locked: Boolean,
        val camForced: Boolean,
        val reactions: List<Reaction>,
        val sharing: Boolean, val net: Net?, val stats: NetStats,
        val audioOnly: Boolean, val autoAudioOnly: Boolean, val sending: Int,
        val ptt: Boolean,
        val interrupted: Boolean,
        val captions: List<Caption>, val transcript: List<Caption>,
        val flagged: Map<Long, List<String>>,
        val notes: String, val notesBy: String,
    )
}
