package app.picker

enum class ItemKind { EPISODE, LINE, RATE }
