package ru.weltalio.app.features.documents

import androidx.compose.ui.graphics.vector.ImageVector

/** Пункт меню действий над документом. */
class DocMenuAction(
    val title: String,
    val icon: ImageVector,
    val destructive: Boolean = true,
    val run: () -> Unit,
)
