/*
 * Sealed scan outcomes, so a when over them must cover all four cases; Unknown carries the kind
 * string.
 */
package ru.weltalio.app.features.aho

sealed class AhoScanResult {
    data class Item(val item: AhoItem) : AhoScanResult()
    data class Location(val location: AhoLocation, val items: List<AhoItem>) : AhoScanResult()
    object NotFound : AhoScanResult()
    data class Unknown(val kind: String) : AhoScanResult()
}
