/*
 * Preparation ends as Ready with a PreparedVideo, Rejected with message and retry flag, or
 * NotVideo.
 */
package ru.weltalio.app.core.video

/** Итог подготовки видео к отправке. */
sealed interface VideoPrepResult {
    class Ready(val video: PreparedVideo) : VideoPrepResult
    class Rejected(val message: String, val canRetry: Boolean = true) : VideoPrepResult
    data object NotVideo : VideoPrepResult
}
