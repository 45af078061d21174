package ru.weltalio.app.features.dashboard

/** Обобщённый оттенок плитки; в конкретный цвет переводится по палитре темы. */
enum class TileColor { ACCENT, WARNING, DANGER, SUCCESS, BRICK }
