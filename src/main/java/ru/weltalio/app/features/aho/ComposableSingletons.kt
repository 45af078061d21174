/*
 * Holds a loading placeholder for lazy lists as one stored composable lambda, so every caller
 * shares the same instance, which is created once with the object.
 */
package ru.weltalio.app.features.aho

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.weltalio.app.ui.components.LoadingBox

@Suppress("ktlint")
internal object ComposableSingletons {
  /** List item shown while the scan list is loading. */
  val loadingItem: @Composable LazyItemScope.() -> Unit = {
    LoadingBox(Modifier.fillMaxWidth().padding(24.dp))
  }
}
