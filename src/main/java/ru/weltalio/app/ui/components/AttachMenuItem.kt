/*
 * Holds the icon, title, subtitle and click callback for one menu entry.
 */
package ru.weltalio.app.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class AttachMenuItem(
    val icon: ImageVector,
    val title: String,
    val subtitle: String,
    val onClick: () -> Unit
)
