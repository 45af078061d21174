/*
 * Decodes a JSON object whose results array holds LevelCompanyDTO items.
 */
package ru.weltalio.app.features.market

import kotlinx.serialization.Serializable

/**
 * An absent results key yields an empty list.
 */
@Serializable
internal data class LevelCompaniesWrapper(val results: List<LevelCompanyDTO> = emptyList())
