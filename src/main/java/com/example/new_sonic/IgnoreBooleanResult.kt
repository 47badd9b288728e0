package com.example.new_sonic

/**
 * Shared no-op callback for a Boolean result the caller does not need.
 */
internal object IgnoreBooleanResult : (Boolean) -> Unit {

    /**
     * @param [it] No usado.
     */
    override fun invoke(
        it: Boolean
    ) {
    }
}
