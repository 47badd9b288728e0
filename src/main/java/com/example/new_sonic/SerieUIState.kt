package com.example.new_sonic

/**
 * Three exclusive screen modes: nothing shown, bottom overlay, or side menu.
 */
enum class SerieUIState { NONE, BOTTOM_OVERLAY, SIDE_MENU }
