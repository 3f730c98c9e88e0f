/*
 * Maps an index to its item's key; an out-of-range index throws IndexOutOfBoundsException.
 */
package com.sytetor.companion.ui.screens.scan

class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any>) : (Int) -> Any { override fun invoke(index: Int): Any = key(items[index]) }
