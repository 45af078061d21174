/*
 * Holds two identical composable lambdas with a RowScope receiver; each renders a Text of one
 * space.
 */
package ru.weltalio.app.features.receipts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val lambda1004464077: @Composable RowScope.() -> Unit = {
    Text(" ")
}

internal val lambda64778266: @Composable RowScope.() -> Unit = {
    Text(" ")
}
