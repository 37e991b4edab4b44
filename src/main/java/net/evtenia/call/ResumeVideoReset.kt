package net.evtenia.call

// clears the flag when outgoing video resumes
internal object ResumeVideoReset : (Meetings.Ui) -> Meetings.Ui {
    /**
     * Only recording changes; all other fields are copied as they were.
     */
    override fun invoke(it: Meetings.Ui): Meetings.Ui = it.copy(recording = false)
}
