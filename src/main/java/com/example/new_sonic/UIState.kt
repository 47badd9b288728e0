/*
 * Four overlay modes, only one at a time; NONE shows no overlay.
 */
package com.example.new_sonic

enum class UIState {
    NONE,
    BOTTOM_OVERLAY,
    SIDE_MENU,
    FULL_EPG
}
