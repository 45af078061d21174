/*
 * Delegates to VideoCaptureSession.orphan for this context and target, returning its file or null.
 */
package ru.weltalio.app.features.team

import java.io.File
import ru.weltalio.app.core.video.VideoCaptureSession

internal class OrphanVideoCapture(private val context: android.content.Context, private val videoTarget: String) {
    fun execute(): File? {
        return VideoCaptureSession.orphan(context, videoTarget)
    }
}
