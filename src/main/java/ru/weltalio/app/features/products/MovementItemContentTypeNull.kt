/*
 * A content-type function that returns null for every movement row.
 */
package ru.weltalio.app.features.products

private val MovementItemContentTypeNull: (ProductMovementRow) -> Any? = { null }
