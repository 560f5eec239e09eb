package app.picker

enum class ToastLevel { SUCCESS, WARNING, ERROR }
