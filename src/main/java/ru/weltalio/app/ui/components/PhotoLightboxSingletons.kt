/*
 * Holds white close and download icon composables for a photo viewer, each with a Russian content
 * description, created once as object properties.
 */
package ru.weltalio.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object PhotoLightboxSingletons {
    val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, contentDescription = "Закрыть", tint = Color.White)
    }

    val downloadIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Download, contentDescription = "Скачать", tint = Color.White)
    }
}
