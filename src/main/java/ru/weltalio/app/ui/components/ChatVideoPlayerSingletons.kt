/*
 * Holds composable lambdas for a video player's white "open in another app" label and close icon,
 * created once as object properties rather than on each recomposition.
 */
package ru.weltalio.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

object ChatVideoPlayerSingletons {
    /**
     * Takes a RowScope receiver, so it fits Row-scoped content slots.
     */
    val openInOtherAppText: @Composable RowScope.() -> Unit = {
        Text("Открыть в другом приложении", color = Color.White, fontWeight = FontWeight.SemiBold)
    }

    val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, contentDescription = "Закрыть", tint = Color.White)
    }
}
