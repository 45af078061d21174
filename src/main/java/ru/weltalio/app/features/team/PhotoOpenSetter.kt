/*
 * Callback storing the given string as the open photo, replacing any earlier value.
 */
package ru.weltalio.app.features.team

import androidx.compose.runtime.MutableState

internal class PhotoOpenSetter(private val photoOpen: MutableState<String?>) : Function1<String, Unit> {
    override fun invoke(it: String) {
        photoOpen.value = it
    }
}
