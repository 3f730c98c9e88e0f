/*
 * Content-type function returning null for every show, so all shows share one type.
 */
package com.sytetor.companion.ui.screens.shows

internal val NullItemContentType: (Show) -> Any? = { null }
