package app.util.kotlin

public fun Throwable.addSuppressedException(exception: Throwable) {
    // Skips self-suppression, which Throwable.addSuppressed rejects by throwing.
    if (this !== exception) {
        ExceptionSuppressor.addSuppressed(this, exception)
    }
}
