package ru.weltalio.app.features.aho

// Maps a list index to the key of the location at that position.
class AhoLocationKeyLookup(
  private val key: (item: AhoLocation) -> Any,
  private val items: List<AhoLocation>,
) : (Int) -> Any? {
  /**
   * Index must lie within items or the list access throws; never null.
   */
  override fun invoke(index: Int): Any {
    return key(items[index])
  }
}
