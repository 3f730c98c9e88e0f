/*
 * Turns a per-show key function into a key lookup by list index.
 */
package com.sytetor.companion.ui.screens.shows

internal class ItemKeyAt(
    private val key: (Show) -> Any,
    private val items: List<Show>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
