/*
 * Passes the id straight to saveSelectedUrl without checking it.
 */
package com.example.new_sonic

import android.content.Context

fun saveSelectedUrlId(context: Context, id: Int) {
    saveSelectedUrl(context, id)
}
