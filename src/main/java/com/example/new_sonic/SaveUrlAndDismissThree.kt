/*
 * Saves id through saveSelectedUrl, then calls onChangedUrl and then onDismiss, in that order.
 */
package com.example.new_sonic

import android.content.Context

private fun SaveUrlAndDismissThree(
    context: Context,
    id: Int,
    onChangedUrl: () -> Unit,
    onDismiss: () -> Unit
) {
    saveSelectedUrl(context, id)
    onChangedUrl()
    onDismiss()
}
