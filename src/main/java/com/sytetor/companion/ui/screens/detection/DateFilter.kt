/*
 * Lists five time ranges for filtering, declared in order from NOW to ALL_TIME.
 */
package com.sytetor.companion.ui.screens.detection

enum class DateFilter { NOW, TODAY, THIS_WEEK, THIS_MONTH, ALL_TIME }
