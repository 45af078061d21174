package ru.weltalio.app.features.team

import kotlinx.serialization.Serializable

/** Ответ со списком ключей; поле может отсутствовать. */
@Serializable
internal data class MutedBox(val keys: List<String>? = null)
