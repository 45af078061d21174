package ru.weltalio.app.features.aho

// Default lookup for the location list: gives no value for any item.
object AhoLocationDefaultKey : (Any?) -> Nothing? {
  /**
   * Returns null for every item, whatever its type or value.
   */
  override fun invoke(item: Any?): Nothing? {
    return null
  }
}
