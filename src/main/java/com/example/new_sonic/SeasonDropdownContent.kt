/*
 * Renders a scrollable list of season choices for a dropdown: a fixed "Toutes" entry that clears
 * the season filter, then one entry per season in list order. Each choice writes the selection
 * into the caller-owned MutableState, closes the dropdown by setting its flag to false, and asks
 * the view model to refilter matches, combining the chosen season with the current league.
 */
package com.example.new_sonic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

class SeasonDropdownContent(
    private val viewModel: SportsViewModel,
    private val seasons: List<String>,
    private val selectedSeason: MutableState<String?>,
    private val showSeasonDropdown: MutableState<Boolean>,
    private val selectedLeague: MutableState<String?>
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Choosing "Toutes" stores null as the season, so filtering applies only the current
            // league.
            DropdownItem("Toutes") {
                selectedSeason.value = null
                showSeasonDropdown.value = false
                viewModel.filterMatches(null, selectedLeague.value)
            }
            seasons.forEach { season ->
                DropdownItem(season) {
                    selectedSeason.value = season
                    showSeasonDropdown.value = false
                    // The league is read when the item is clicked, not when it is composed, so the
                    // latest league choice is used.
                    viewModel.filterMatches(season, selectedLeague.value)
                }
            }
        }
    }
}
