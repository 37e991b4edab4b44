/*
 * Immutable value holding two numeric ids, a body text and a deletion flag.
 */
package net.evtenia.call

/**
 * Being a data class, equals and hashCode compare all four fields.
 */
data class Reply(val id: Long, val from: Long, val body: String, val deleted: Boolean)
