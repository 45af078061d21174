package ru.weltalio.app.features.donors

/** Content type of a donors list item: always null. */
class DonorsTabItemsIndexed2(
    private val items: List<DonorList>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        // The read is kept so that an out-of-range index still throws IndexOutOfBoundsException.
        items[i]
        return null
    }
}
