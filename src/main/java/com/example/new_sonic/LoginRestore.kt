/*
 * Forwards a restore request to restore, routing the code and loading flag it reports into Compose
 * states for the UI to read.
 */
package com.example.new_sonic

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

suspend fun loginRestore(
    context: Context,
    navController: NavController,
    apiService: ApiService,
    code: MutableState<String>,
    loadingRecover: MutableState<Boolean>
) {
    // Each lambda writes a reported value into its state, so composables reading code or
    // loadingRecover recompose.
    restore(
        context,
        navController,
        apiService,
        { code.value = it },
        { loadingRecover.value = it }
    )
}
