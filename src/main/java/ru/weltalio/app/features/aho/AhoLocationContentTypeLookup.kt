package ru.weltalio.app.features.aho

// Maps a list index to the content type of the location at that position.
class AhoLocationContentTypeLookup(
  private val contentType: (item: AhoLocation) -> Any?,
  private val items: List<AhoLocation>,
) : (Int) -> Any? {
  /**
   * Index must lie within items; unlike the key lookup, may return null.
   */
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
