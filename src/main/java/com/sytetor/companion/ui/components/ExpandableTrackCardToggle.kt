/*
 * A no-argument action that flips the expanded flag: it passes writeExpanded the negation of
 * readExpanded's result.
 */
package com.sytetor.companion.ui.components

import androidx.compose.runtime.MutableState

internal class ExpandableTrackCardToggle(
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { writeExpanded(expanded, !readExpanded(expanded)) }
}
