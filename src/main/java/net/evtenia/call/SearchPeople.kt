/*
 * Passes the query straight to the server search; failures propagate to callers.
 */
package net.evtenia.call

internal suspend fun searchPeople(query: String): List<Person> =
    Api.search(query)
