package ru.weltalio.app.features.camera

import android.net.Uri
import java.io.File

/**
 * Один снимок, взятый системной камерой. [file] скрыт внутри — видно только
 * [uri] и утилитарные операции над файлом.
 */
class NativeCameraShot(
    val uri: Uri,
    private val file: File,
) {
    /**
     * Also false when the file is missing, since File.length() returns 0 then.
     */
    fun hasContent(): Boolean = file.length() > 0

    fun readBytes(): ByteArray? = runCatching { file.readBytes() }.getOrNull()

    fun cleanup() {
        runCatching { file.delete() }
    }
}
