/*
 * Runs the suspend login with the current code state's value, copying each loading update from its
 * callback into the loading state.
 */
package com.example.new_sonic

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

suspend fun loginRequest(
    context: Context,
    navController: NavController,
    apiService: ApiService,
    code: MutableState<String>,
    loadingLogin: MutableState<Boolean>,
) {
    login(context, navController, apiService, code.value) { isLoading ->
        loadingLogin.value = isLoading
    }
}
