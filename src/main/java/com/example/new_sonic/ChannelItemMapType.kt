/*
 * Gson type token for reading one JSON object into a string-keyed map.
 */
package com.example.new_sonic

import com.google.common.reflect.TypeToken

class ChannelItemMapType : TypeToken<HashMap<String, Any>>()
