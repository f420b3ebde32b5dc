package storage

/**
 * State of one stream listener; once destroyed it stays destroyed.
 */
class ListenerState {
    var destroyed = false
        private set

    fun destroy() {
        destroyed = true
    }
}
