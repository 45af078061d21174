/*
 * A content-type function that returns null for every history entry.
 */
package ru.weltalio.app.features.products

private val HistoryItemContentTypeNull: (ProductHistoryEntry) -> Any? = { null }
