package ru.weltalio.app.features.team

// Items carry no content type; the list is still indexed for each position.
inline fun teamChatViewItemType(items: List<Any>): (Int) -> Any? = { index: Int ->
    items[index]
    null
}
