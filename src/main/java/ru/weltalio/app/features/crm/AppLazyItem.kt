package ru.weltalio.app.features.crm

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Строка ленивого списка по индексу: `items(n) { i -> with(item) { invoke(i) } }`. */
interface AppLazyItem {
    @Composable
    fun LazyItemScope.invoke(index: Int)
}
