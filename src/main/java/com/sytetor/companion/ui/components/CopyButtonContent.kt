/*
 * Builds the inner content of a copy button as a RowScope lambda that reads two states shared with
 * the copy action. While isCopying is true it shows a spinner, otherwise a check or copy icon
 * depending on copySuccess, then an 8 dp gap and a label.
 */
package com.sytetor.companion.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun CopyButtonContent(
    isCopying: MutableState<Boolean>,
    copySuccess: MutableState<Boolean?>
): @Composable (RowScope.() -> Unit) = {
    if (isCopying.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        Icon(
            imageVector = if (copySuccess.value == true) Icons.Filled.Check else Icons.Filled.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
    Spacer(modifier = Modifier.width(8.dp))
    Text(
        text = when {
            // Success is checked before the busy flag, so after a good copy the label stays
            // Copied! once isCopying is cleared, while null or false falls through to the other
            // cases.
            copySuccess.value == true -> "Copied!"
            isCopying.value -> "Copying..."
            else -> "Copy List"
        }
    )
}
