package com.example.new_sonic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Settings button that opens the view settings dialog. The open state belongs to the caller,
 * passed in as expanded and changed only through onExpandedChange.
 */
@Composable
fun DropdownMenuButton(
    currentGridSize: GridSize,
    onGridSizeSelected: (GridSize) -> Unit,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    currentDisplayMode: DisplayMode,
    onDisplayModeSelected: (DisplayMode) -> Unit,
    isTV: Boolean
) {
    Box {
        IconButton(onClick = { onExpandedChange(true) }, modifier = Modifier.size(48.dp)) {
            Icon(
                imageVector = Icons.Default.Settings,
                contentDescription = "View Settings",
                tint = Color(0xFFEEEEEE)
            )
        }

        // The dialog is composed only while expanded is true. Every way of closing it reports
        // false back, so the caller's state and the screen stay in step.
        if (expanded) {
            ViewSettingsDialog(
                currentGridSize = currentGridSize,
                currentDisplayMode = currentDisplayMode,
                onGridSizeSelected = onGridSizeSelected,
                onDisplayModeSelected = onDisplayModeSelected,
                onDismiss = { onExpandedChange(false) },
                isTV = isTV
            )
        }
    }
}

/**
 * Dialog for choosing grid size and display mode. Picking any chip reports the choice and then
 * closes the dialog, so each selection takes one step.
 */
@Composable
fun ViewSettingsDialog(
    currentGridSize: GridSize,
    currentDisplayMode: DisplayMode,
    onGridSizeSelected: (GridSize) -> Unit,
    onDisplayModeSelected: (DisplayMode) -> Unit,
    onDismiss: () -> Unit,
    isTV: Boolean
) {
    // Create FocusRequester lists outside the dialog content
    val gridSizeFocusRequesters = remember { List(3) { FocusRequester() } }
    // The list sizes must equal the number of GridSize (3) and DisplayMode (2) values, because
    // chips index them by position. An extra enum constant would index past the end. remember
    // keeps the same requesters across recompositions, so focus links stay valid.
    val displayModeFocusRequesters = remember { List(2) { FocusRequester() } }

    // Turning off the platform default width lets the Card's fixed 500dp width apply instead of
    // the platform's dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Card(
            modifier = Modifier
                .width(500.dp)
                .background(Color.Transparent),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1E1E1E))
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Header
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(
                        text = "View Settings",
                        color = Color(0xFFEEEEEE),
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold
                    )

                    IconButton(onClick = onDismiss) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Close",
                            tint = Color(0xFFEEEEEE)
                        )
                    }
                }

                Divider(color = Color(0xFF424242), thickness = 1.dp)

                // Grid size
                Text("Grid Size", color = Color(0xFFEEEEEE), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Chips follow enum declaration order, so index lines up with the requester
                    // slot and with the neighbours handed to getTVFocusModifier.
                    GridSize.values().forEachIndexed { index, size ->
                        FilterChip(
                            onClick = {
                                onGridSizeSelected(size)
                                onDismiss()
                            },
                            label = {
                                Text(
                                    when (size) {
                                        // This when has no else branch, so a new GridSize constant
                                        // will not compile until it gets a label here.
                                        GridSize.LARGE -> "Large"
                                        GridSize.MEDIUM -> "Medium"
                                        GridSize.SMALL -> "Small"
                                    },
                                    fontSize = 14.sp
                                )
                            },
                            selected = currentGridSize == size,
                            modifier = Modifier
                                .weight(1f)
                                .focusRequester(gridSizeFocusRequesters[index])
                                .then(getTVFocusModifier(isTV, gridSizeFocusRequesters[index], gridSizeFocusRequesters, index))
                        )
                    }
                }

                Divider(color = Color(0xFF424242), thickness = 1.dp)

                // Display mode
                Text("Display Mode", color = Color(0xFFEEEEEE), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Same index rule as the grid row, using the two display-mode requesters.
                    DisplayMode.values().forEachIndexed { index, mode ->
                        FilterChip(
                            onClick = {
                                onDisplayModeSelected(mode)
                                onDismiss()
                            },
                            label = {
                                Text(
                                    when (mode) {
                                        // This when has no else branch, so a new DisplayMode
                                        // constant will not compile until it gets a label here.
                                        DisplayMode.GRID -> "Grid View"
                                        DisplayMode.CAROUSEL -> "Carousel View"
                                    },
                                    fontSize = 14.sp
                                )
                            },
                            selected = currentDisplayMode == mode,
                            modifier = Modifier
                                .weight(1f)
                                .focusRequester(displayModeFocusRequesters[index])
                                .then(getTVFocusModifier(isTV, displayModeFocusRequesters[index], displayModeFocusRequesters, index))
                        )
                    }
                }

                // Bottom padding
                Spacer(modifier = Modifier.height(8.dp))
            }
        }
    }
}

/**
 * Chooses the subcategory layout from displayMode. Only the grid layout uses gridSize and shows
 * names. The carousel ignores gridSize.
 */
@Composable
fun SubcategoriesView(
    subcategories: List<Map<String, Any?>>,
    isTV: Boolean,
    parentId: Int,
    gridSize: GridSize,
    displayMode: DisplayMode,
    onSubcategoryTap: (Int, String) -> Unit
) {
    when (displayMode) {
        DisplayMode.GRID -> {
            SubcategoriesGrid(
                subcategories = subcategories,
                isTV = isTV,
                parentId = parentId,
                gridSize = gridSize,
                onSubcategoryTap = onSubcategoryTap,
                showName = true
            )
        }
        DisplayMode.CAROUSEL -> {
            SubcategoriesCarouselNew(
                subcategories = subcategories,
                isTV = isTV,
                parentId = parentId,
                onSubcategoryTap = onSubcategoryTap
            )
        }
    }
}
