package app.dranenex

object AppState {
    // True while the UI is in front.
    @Volatile var visible = false
    /**
     * Null when unset; Kotlin makes callers handle that before invoking it.
     */
    @Volatile var hangUp: (() -> Unit)? = null
    // Invoked when a call ends.
    @Volatile var callEnded: (() -> Unit)? = null
}
