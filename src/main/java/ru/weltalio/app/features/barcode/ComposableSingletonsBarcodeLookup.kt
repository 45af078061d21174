/*
 * Holds four fixed composable lambdas as shared values: two row-scoped ones show an "OK" label,
 * and two plain ones show the Russian text for "Not found".
 */
package ru.weltalio.app.features.barcode

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsBarcodeLookupKt {
  internal val okLabel: @Composable RowScope.() -> Unit = {
    Text("OK")
  }

  internal val notFoundTitle: @Composable () -> Unit = {
    Text("Не найдено")
  }

  internal val `lambda$-2052253618`: @Composable RowScope.() -> Unit = {
    Text("OK")
  }

  internal val `lambda$466279079`: @Composable () -> Unit = {
    Text("Не найдено")
  }
}
