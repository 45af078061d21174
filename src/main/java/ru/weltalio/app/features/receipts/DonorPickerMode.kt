package ru.weltalio.app.features.receipts

/** Режим пикера донора. */
private enum class DonorPickerMode { LIST, CREATE, PICK_BRAND, PICK_MODEL }
