/*
 * A private callback object; invoking it does nothing and returns Unit.
 */
package net.evtenia.call.ui

private object PreJoinScreen1 : () -> Unit { override fun invoke() {} }
