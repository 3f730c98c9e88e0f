/*
 * Maps a list index to its show's content type; out-of-range indexes throw.
 */
package com.sytetor.companion.ui.screens.shows

internal class ItemContentTypeAt(
    private val contentType: (Show) -> Any?,
    private val items: List<Show>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
