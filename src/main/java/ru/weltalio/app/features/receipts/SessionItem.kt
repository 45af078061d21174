/*
 * Private value type pairing a nullable id with number and name text.
 */
package ru.weltalio.app.features.receipts

private data class SessionItem(
    val id: Int?,
    val number: String,
    val name: String
)
