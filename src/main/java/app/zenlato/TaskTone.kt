package app.zenlato

/** The display tone of a task row. */
enum class TaskTone { NEUTRAL, ACTIVE, ATTENTION, FAILURE }
