package ru.weltalio.app.features.receipts

/** Режим пикера донора. */
internal enum class DonorPickerMode { LIST, CREATE, PICK_BRAND, PICK_MODEL }
