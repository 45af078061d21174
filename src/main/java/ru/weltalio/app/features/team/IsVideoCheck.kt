/*
 * Delegates to ChatVideo to report whether a URI's content is video.
 */
package ru.weltalio.app.features.team

import android.content.Context
import android.net.Uri

import ru.weltalio.app.core.video.ChatVideo

internal fun isVideoFile(context: Context, uri: Uri): Boolean =
    ChatVideo.isVideo(context, uri)
