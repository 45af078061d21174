/*
 * Serializable source choice; an absent name decodes as empty.
 */
package ru.weltalio.app.features.deals

import kotlinx.serialization.Serializable

@Serializable
data class DealSourceOption(val id: Int, val name: String = "")
