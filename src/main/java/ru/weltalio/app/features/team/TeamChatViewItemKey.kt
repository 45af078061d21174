/*
 * Turns a per-item key function into a key lookup by list index.
 */
package ru.weltalio.app.features.team

inline fun teamChatViewItemKey(
    items: List<Any>,
    noinline key: (index: Int, item: Any) -> Any
): (Int) -> Any = { index: Int ->
    key(index, items[index])
}
