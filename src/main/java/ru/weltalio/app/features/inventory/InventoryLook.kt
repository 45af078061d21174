package ru.weltalio.app.features.inventory

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Значок и цвет результата позиции. */
class InventoryLook(val icon: ImageVector, val color: Color, val result: String)
