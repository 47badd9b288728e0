/*
 * Draws one row of a player-choice list: a radio button and a white label for a PlayerType, shown
 * as selected when it equals currentPlayerType. Tapping the row or the button only reports the
 * row's type through onPlayerSelected, so the caller must update currentPlayerType for the
 * selection to change.
 */
package com.example.new_sonic

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun BoxScope.PlayerTypeOption(
    type: PlayerType,
    currentPlayerType: PlayerType,
    onPlayerSelected: (PlayerType) -> Unit
) {
    // The clickable modifier comes before padding, so the padded area and the label are also part
    // of the tap target.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onPlayerSelected(type) }
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(
            selected = currentPlayerType == type,
            onClick = { onPlayerSelected(type) },
            colors = RadioButtonDefaults.colors(
                selectedColor = Color(0xff00c2a8),
                unselectedColor = Color.White
            )
        )
        Text(
            text = when (type) {
                // The when is used as an expression and must be exhaustive, so any new PlayerType
                // value needs a label here.
                PlayerType.EXO_PLAYER -> "ExoPlayer"
                PlayerType.VLC_PLAYER -> "VLC Player"
            },
            modifier = Modifier.padding(start = 8.dp),
            color = Color.White
        )
    }
}
