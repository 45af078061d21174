/*
 * Describes a support-chat attachment as raw bytes with a name and MIME type, with companion
 * limits and an extension-to-MIME mapping for picked files.
 */
package ru.weltalio.app.features.support

/** Вложение чата поддержки (до 5 файлов × 5 МБ). */
data class SupportFile(
    val name: String,
    val mime: String,
    val bytes: ByteArray,
    val key: Long = System.nanoTime(),
) {
    /**
     * Equality and hashing use only key, so two files with identical bytes remain distinct
     * entries.
     */
    override fun equals(other: Any?) = other is SupportFile && key == other.key
    override fun hashCode() = key.hashCode()

    companion object {
        const val MAX_COUNT = 5
        const val MAX_SIZE = 5 * 1024 * 1024 // 5 МБ

        val allowedExtensions = listOf("jpg", "jpeg", "png", "webp", "pdf", "txt")
        val pickerMimeTypes = arrayOf("image/jpeg", "image/png", "image/webp", "application/pdf", "text/plain")

        // Matching ignores case; any unlisted extension, such as "gif", becomes text/plain.
        fun mime(forExtension: String): String = when (forExtension.lowercase()) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "webp" -> "image/webp"
            "pdf" -> "application/pdf"
            else -> "text/plain"
        }
    }
}
