package net.evtenia.call

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Debounced people search: the 300 ms delay() before the search call is the
// debounce. Queries shorter than two characters clear the results.
suspend fun searchPeople(
    query: MutableState<String>,
    results: MutableState<List<Person>>,
) {
    val q = query.value.trim()
    if (q.length < 2) { results.value = emptyList(); return }
    delay(300)
    // Any search failure gives an empty list, so errors look the same as no matches.
    results.value = runCatching { Api.search(q) }.getOrDefault(emptyList())
}
