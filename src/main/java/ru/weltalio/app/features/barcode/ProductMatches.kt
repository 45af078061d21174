package ru.weltalio.app.features.barcode

import ru.weltalio.app.features.products.ProductList

/** Список найденных по коду товаров. */
internal class ProductMatches(val products: List<ProductList>)
