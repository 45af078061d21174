/*
 * Callback storing the given string as the open video, replacing any earlier value.
 */
package ru.weltalio.app.features.team

import androidx.compose.runtime.MutableState

internal class VideoOpenSetter(private val videoOpen: MutableState<String?>) : Function1<String, Unit> {
    override fun invoke(it: String) {
        videoOpen.value = it
    }
}
