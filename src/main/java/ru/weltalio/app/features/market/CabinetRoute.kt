/*
 * Lists the four cabinet routes: home, profile, legal and access.
 */
package ru.weltalio.app.features.market

enum class CabinetRoute { HOME, PROFILE, LEGAL, ACCESS }
