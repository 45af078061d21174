package ru.weltalio.app.core.video

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File

/**
 * Remembers an action that records a video with the system camera app into an app-private file and
 * reports the result through [onRecorded] (or a user-facing message through [onError]). The CAMERA
 * permission is asked for first when it hasn't been granted yet.
 */
@Composable
fun rememberVideoRecorder(
    target: String,
    onRecorded: (Uri, File?) -> Unit,
    onError: (String) -> Unit,
): () -> Unit {
    val context = LocalContext.current
    // FileProvider authority used both to build the output URI and, in the result branch below, to
    // tell a URI pointing back at our own file from one the camera app wrote elsewhere.
    val authority = "${context.packageName}.files"
    // Saved across rotation and process death while the camera app is open, so the path of the file
    // being recorded isn't lost; `VideoCaptureSession` is the fallback when it still is.
    var pendingPath by rememberSaveable(target) { mutableStateOf<String?>(null) }
    // Both launchers are registered once, so their callbacks read these holders to reach the
    // caller's latest lambdas instead of the ones captured on first composition.
    val currentOnRecorded by rememberUpdatedState(onRecorded)
    val currentOnError by rememberUpdatedState(onError)

    // A capture file that isn't handed on to the caller is forgotten.
    val contract = remember { RecordVideoContract(ChatVideo.RECORD_SECONDS) }
    val capture = rememberLauncherForActivityResult(contract) { result ->
        val pending = pendingPath?.let(::File) ?: VideoCaptureSession.latestRecording(context, target)
        // Cleared before branching, so a later result can't pick up a file that was already handed
        // on or forgotten.
        pendingPath = null
        val resultUri = result.dataUri             // some cameras write there and report it back
        when {
            !result.ok -> {                         // user cancelled / camera error
                if (pending != null) VideoCaptureSession.forget(context, target, pending)
            }
            // Some cameras report success yet leave the file empty, so an OK result alone isn't
            // enough.
            pending != null && pending.length() > 0L ->
                currentOnRecorded(Uri.fromFile(pending), pending) // wrote our sandbox file (normal)
            // A returned URI that is not our own authority means the camera wrote elsewhere: accept it.
            resultUri != null && resultUri.authority != authority -> {
                if (pending != null) VideoCaptureSession.forget(context, target, pending)
                currentOnRecorded(resultUri, null)
            }
            else -> {
                if (pending != null) VideoCaptureSession.forget(context, target, pending)
                currentOnError("Камера не отдала видео. Попробуйте снять ещё раз или выберите ролик из галереи.")
            }
        }
    }

    fun launchCamera() {
        val video = VideoCaptureSession.newRecordingFile(context)
        // getUriForFile throws when the file lies outside the provider's configured paths; that
        // becomes null here.
        val uri = runCatching { FileProvider.getUriForFile(context, authority, video) }.getOrNull()
        if (uri == null) {
            currentOnError("Не удалось подготовить файл для записи видео.")
            return
        }
        // Both records are written before launching, so the result callback can find the file even
        // after recreation or process death.
        pendingPath = video.absolutePath
        VideoCaptureSession.remember(context, target, video)
        try {
            capture.launch(uri)
        } catch (e: RuntimeException) {
            // No camera app resolvable, or launching failed otherwise: leave no orphan behind.
            pendingPath = null
            VideoCaptureSession.forget(context, target, video)
            currentOnError(
                when (e) {
                    is ActivityNotFoundException -> "На этом телефоне нет приложения камеры, которое снимает видео."
                    else -> "Камера не открылась. Проверьте, что Weltalio разрешён доступ к камере."
                },
            )
        }
    }

    // CAMERA is a runtime permission: it is asked for only when recording starts, and a refusal is
    // reported through onError.
    val requestCamera = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            launchCamera()
        } else {
            currentOnError(
                "Без доступа к камере видео не снять. " +
                    "Разрешите Weltalio камеру в настройках телефона — она нужна, чтобы снимать фото и видео для чата.",
            )
        }
    }

    // Launchers and target are keys, so the returned action always uses the current launchers.
    return remember(context, authority, target, capture, requestCamera) {
        {
            val cameraAllowed = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
            if (cameraAllowed) launchCamera() else requestCamera.launch(Manifest.permission.CAMERA)
        }
    }
}
