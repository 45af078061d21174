/*
 * Holds catalog filter state as per-column text values plus an optional vehicle applicability
 * chain. From these it derives an emptiness test, a count of active criteria and a one-line
 * summary.
 */
package ru.weltalio.app.features.products

/**
 * Фильтр каталога: колонки + применимость.
 * columns = колонка → значение; пустое значение = не фильтровать.
 */
data class ProductFilter(
  val columns: Map<String, String> = emptyMap(),
  val applicability: Applicability? = null,
) {
  data class Applicability(
    val brand: CatalogRef, val model: CatalogRef? = null,
    val generation: CatalogRef? = null, val body: CatalogRef? = null, val engine: CatalogRef? = null,
  ) {
    val summary: String
      get() = listOfNotNull(brand.name, model?.name, generation?.name, body?.name, engine?.name)
        .filter(String::isNotBlank).joinToString(" · ")
  }

  /**
   * Blank values count as unset, so columns {a=" ", b="x"} give only {b="x"}.
   */
  val filledColumns: Map<String, String> get() = columns.filterValues(String::isNotBlank)
  val isEmpty: Boolean get() = filledColumns.isEmpty() && applicability == null
  /**
   * Applicability counts as one criterion however many levels are set, so b="x" plus a brand gives
   * 2.
   */
  val count: Int get() = filledColumns.size + (if (applicability != null) 1 else 0)
  val summary: String
    get() = buildList {
      applicability?.let { add(it.summary) }
      // Values are sorted by column key so the summary does not depend on map iteration order.
      addAll(filledColumns.entries.sortedBy { it.key }.map { it.value })
    }.joinToString(" · ")

  companion object {
    val EMPTY = ProductFilter()
  }
}
