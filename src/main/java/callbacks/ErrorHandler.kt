package callbacks

/**
 * Receives the error code of a failed request.
 */
interface ErrorHandler {
    fun onError(code: Int)
}
