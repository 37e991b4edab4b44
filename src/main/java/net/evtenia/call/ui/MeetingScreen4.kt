/*
 * A private callback object; invoking it changes no state and returns Unit.
 */
package net.evtenia.call.ui

private object MeetingScreen4 : () -> Unit { override fun invoke() {} }
