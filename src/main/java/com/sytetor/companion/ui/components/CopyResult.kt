package com.sytetor.companion.ui.components

/** Result of a copy operation. */
data class CopyResult(
    val success: Boolean,
    val copiedCount: Int,
    val freeSkipped: Int,
    val isAtShow: Boolean,
)
