/*
 * An exception that carries a numeric code along with its message.
 */
package net.evtenia.call

class ApiError(msg: String, val code: Int) : Exception(msg)
