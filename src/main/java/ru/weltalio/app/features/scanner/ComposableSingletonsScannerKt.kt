/*
 * Keeps two composable lambdas for the scanner screen as fields of one object, so each lambda
 * instance is built once, when the object initializes, and every reference to a field gets that
 * same instance.
 */
package ru.weltalio.app.features.scanner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletonsScannerKt {
    // Content of the permission request button
    internal val lambda1: @Composable RowScope.() -> Unit = {
        Text("Разрешить")
    }

    // White close icon of the scanner screen
    internal val lambda2: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Закрыть", tint = Color.White)
    }
}
