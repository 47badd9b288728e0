/*
 * Gson type token for reading a movie item JSON object into a map.
 */
package com.example.new_sonic

import com.google.common.reflect.TypeToken

class MovieItemMapType : TypeToken<HashMap<String, Any>>()
