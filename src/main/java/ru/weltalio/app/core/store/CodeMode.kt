/*
 * Maps a raw string setting to barcode or QR code mode.
 */
package ru.weltalio.app.core.store

/**
 * Штрихкод или QR.
 */
enum class CodeMode {
    BARCODE,
    QR;

    companion object {
        /**
         * Only the exact lowercase "qr" gives QR; null, "QR" or anything else falls back to
         * BARCODE.
         */
        fun from(raw: String?): CodeMode = if (raw == "qr") QR else BARCODE
    }
}
