/*
 * Builds SportsViewModel instances from the repository and Context it holds, so a
 * ViewModelProvider can create that view model with constructor arguments.
 */
package com.example.new_sonic

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class DiwanViewModelFactory(
    private val sportsRepository: SportsRepository,
    private val context: Context
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This check passes when modelClass is SportsViewModel or one of its supertypes, which is
        // why the unchecked cast to T holds.
        if (modelClass.isAssignableFrom(SportsViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return SportsViewModel(sportsRepository, context) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
