/*
 * Stores the id through saveSelectedUrl only when it is non-null, and a null id does nothing.
 */
package com.example.new_sonic

import android.content.Context

fun saveSelectedUrlIfSet(context: Context, id: Int?) {
    if (id != null)
        saveSelectedUrl(context, id)
}
