/*
 * Lists the two player choices whose names PlayerPreferences stores.
 */
package com.example.new_sonic

enum class PlayerType {
    EXO_PLAYER,
    VLC_PLAYER
}
