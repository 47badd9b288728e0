/*
 * Supplies a CategoriesViewModel built from the stored ApiService and Context, whatever ViewModel
 * class is requested.
 */
package com.example.new_sonic

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class CategoriesViewModelFactory(
    private val apiService: ApiService,
    private val context: Context
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return CategoriesViewModel(apiService, context) as T
    }
}
