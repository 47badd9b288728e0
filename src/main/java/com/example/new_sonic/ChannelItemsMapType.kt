package com.example.new_sonic

import com.google.common.reflect.TypeToken

/**
 * Subclassing keeps the list-of-maps element type available for Gson.
 */
class ChannelItemsMapType : TypeToken<ArrayList<HashMap<String, Any>>>()

// The channel player's categories come in the same shape.
typealias AllItemsMapType = ChannelItemsMapType
