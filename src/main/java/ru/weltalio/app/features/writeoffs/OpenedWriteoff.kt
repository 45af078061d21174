/*
 * Holds a write-off id together with a WriteoffDTO seed, both read-only.
 */
package ru.weltalio.app.features.writeoffs

class OpenedWriteoff(val id: Int, val seed: WriteoffDTO)
