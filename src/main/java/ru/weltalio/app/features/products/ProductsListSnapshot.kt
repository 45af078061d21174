/*
 * Holds one cached list state: loaded items, whether more remain, and the page.
 */
package ru.weltalio.app.features.products

class ListSnapshot(
    val items: List<ProductList>,
    val hasMore: Boolean,
    val page: Int
)
