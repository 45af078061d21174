package ru.weltalio.app.features.deals

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Дополнительное действие над сделкой: подпись, иконка и обработчик.
 */
class DealAltAction(
    val title: String,
    val icon: ImageVector,
    /** Помечает действие как деструктивное. */
    val destructive: Boolean = false,
    /** `true`, если действие показывается в overflow-меню. */
    val inMenu: Boolean = false,
    val run: () -> Unit,
)
