/*
 * Holds one message tag as plain data: an id, a label and three Compose colors.
 */
package ru.weltalio.app.features.team

import androidx.compose.ui.graphics.Color

internal data class MsgTag(val id: String, val label: String, val dot: Color, val soft: Color, val deep: Color)
