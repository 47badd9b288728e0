/*
 * Renders a scrollable list of league choices for a dropdown: a fixed "Toutes" entry that clears
 * the league filter, then one entry per league in list order. Each choice writes the selection
 * into the caller-owned MutableState, closes the dropdown by setting its flag to false, and asks
 * the view model to refilter matches, combining the current season with the chosen league.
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

class LeagueDropdownContent(
    private val viewModel: SportsViewModel,
    private val leagues: List<String>,
    private val selectedLeague: MutableState<String?>,
    private val showLeagueDropdown: MutableState<Boolean>,
    private val selectedSeason: MutableState<String?>
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Choosing "Toutes" stores null as the league, so filtering applies only the current
            // season.
            DropdownItem("Toutes") {
                selectedLeague.value = null
                showLeagueDropdown.value = false
                // The season is read when the item is clicked, not when it is composed, so the
                // latest season choice is used.
                viewModel.filterMatches(selectedSeason.value, null)
            }
            leagues.forEach { league ->
                DropdownItem(league) {
                    selectedLeague.value = league
                    showLeagueDropdown.value = false
                    viewModel.filterMatches(selectedSeason.value, league)
                }
            }
        }
    }
}
