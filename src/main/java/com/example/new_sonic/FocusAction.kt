/*
 * Sealed set of focus commands: focus an item by index, focus while scrolling to a position, or
 * reset the node count.
 */
package com.example.new_sonic

sealed class FocusAction {
    data class RequestFocus(val index: Int) : FocusAction()
    data class RequestFocusWithScroll(
        val index: Int,
        val scrollPosition: Int,
        val isScrollByIndex: Boolean = false
    ) : FocusAction()
    data class ResetFocusNodes(val count: Int) : FocusAction()
}
