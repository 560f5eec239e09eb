package app.picker

enum class PanelMode { NONE, EPISODES, LINES, RATES }
