package app.picker

enum class ErrorLevel { Warning, Success, Error }
