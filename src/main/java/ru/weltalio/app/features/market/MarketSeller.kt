package ru.weltalio.app.features.market

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Dark circular close badge for deleting an item. */
@Composable
fun MarketSellerDeleteIcon() = Icon(
    Icons.Default.Close,
    contentDescription = "Удалить",
    modifier = Modifier.background(Color.Black.copy(alpha = 0.5f), CircleShape).padding(3.dp),
    tint = Color.White
)
