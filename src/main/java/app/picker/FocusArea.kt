package app.picker

enum class FocusArea { TABS, CONTENT }
