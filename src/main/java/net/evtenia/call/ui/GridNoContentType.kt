/*
 * Content-type function that gives every grid tile the same null content type.
 */
package net.evtenia.call.ui

internal object GridNoContentType : Function1<Tile, Nothing?> {
    override fun invoke(tile: Tile): Nothing? = null
}
