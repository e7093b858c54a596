package app.settings

/** The type of the process-wide callback slot in CallbackHolder; its holders call no members on it. */
interface ClientCallback
