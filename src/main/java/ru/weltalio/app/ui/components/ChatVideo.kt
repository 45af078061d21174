/*
 * Shows a chat video as a tappable preview frame and plays it full screen in a dialog. The card
 * has Coil decode a still frame from the video url and overlays a play icon, leaving what a tap
 * does to onPlay. The dialog plays the url in a platform VideoView with system controls and offers
 * handing it to another app through an ACTION_VIEW intent.
 */
package ru.weltalio.app.ui.components

import android.content.Intent
import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import coil.decode.VideoFrameDecoder
import coil.request.ImageRequest

/** Карточка видео: первый кадр и значок «воспроизвести»; тап — [onPlay]. */
@Composable
fun ChatVideoCard(url: String, onPlay: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    Box(
        modifier.clip(RoundedCornerShape(12.dp)).background(Color.Black).clickable(onClick = onPlay),
        contentAlignment = Alignment.Center,
    ) {
        // VideoFrameDecoder lets Coil read a still frame from a video source rather than an image
        // file.
        AsyncImage(
            model = ImageRequest.Builder(context).data(url).decoderFactory(VideoFrameDecoder.Factory()).build(),
            contentDescription = "Видео",
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
        // Drawn after the image, so it sits on top; the 45% black circle keeps the white glyph
        // visible on light frames.
        Icon(
            Icons.Default.PlayArrow, "Воспроизвести",
            Modifier.size(48.dp).background(Color.Black.copy(alpha = 0.45f), CircleShape).padding(8.dp),
            tint = Color.White,
        )
    }
}

/** Видео на весь экран (VideoView с системными кнопками) и «Открыть в другом приложении». */
@Composable
fun ChatVideoPlayerDialog(url: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // usePlatformDefaultWidth = false lets the dialog span the full screen width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    VideoView(ctx).apply {
                        // The uri is set only in the factory, which runs once, so a later url is
                        // not loaded into this view.
                        setVideoURI(Uri.parse(url))
                        setMediaController(MediaController(ctx).also { it.setAnchorView(this) })
                        // Playback starts by itself once the video is prepared.
                        setOnPreparedListener { start() }
                    }
                },
            )
            IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)) {
                ChatVideoPlayerSingletons.closeIcon()
            }
            TextButton(
                onClick = {
                    runCatching {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                },
                modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp),
                content = ChatVideoPlayerSingletons.openInOtherAppText,
            )
        }
    }
}
