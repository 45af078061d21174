/*
 * Enumerates the two comment kinds, each pairing a Russian title and hint with a field key.
 */
package ru.weltalio.app.features.products

enum class CommentKind(val title: String, val field: String, val hint: String) {
    CLIENT(
        "Комментарий для клиентов", "description",
        "Виден клиентам в публичной карточке и выгрузках.",
    ),
    STAFF(
        "Комментарий для сотрудников", "note",
        "Внутренняя заметка — видна только сотрудникам.",
    ),
}
