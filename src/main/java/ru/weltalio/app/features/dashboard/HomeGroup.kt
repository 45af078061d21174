/*
 * Three home screen groups, each carrying the display title shown for it.
 */
package ru.weltalio.app.features.dashboard

enum class HomeGroup(val title: String) {
    STOCK("Склад и документы"),
    BUSINESS("Учёт и продажи"),
    TEAM("Команда"),
}
