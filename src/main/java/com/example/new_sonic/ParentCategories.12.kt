package com.example.new_sonic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

@Composable
fun ItemsTabsLayout(
    subcategories: List<Map<String, Any>>,
    itemsMap: Map<Int, List<Map<String, Any>>>,
    gridSize: GridSize,
    focusHandler: FocusHandler,
    type: String,
    isTV: Boolean,
    specialSelectedType: String?,
    navController: NavController
) {
    var selectedTabIndex by remember { mutableStateOf(0) }
    val tabFocusRequesters = remember { subcategories.map { FocusRequester() } }

    val coroutineScope = rememberCoroutineScope()
    val tabScrollState = rememberScrollState()

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        CustomTabRow(
            isTV = isTV,
            tabs = subcategories,
            selectedTabIndex = selectedTabIndex,
            onTabSelected = { selectedTabIndex = it },
            getTabName = { tab -> tab["name"] as String },
            focusHandler = focusHandler,
            tabScrollState = tabScrollState,
            coroutineScope = coroutineScope
        )

        // The index may fall outside the list, for example when subcategories is empty, and
        // getOrNull turns that into the fallback message.
        subcategories.getOrNull(selectedTabIndex)?.let { subcategory ->
            val items = itemsMap[subcategory["id"] as? Int] ?: emptyList()
            if (items.isNotEmpty()) {
                ItemsGrid(
                    items = items,
                    subcategoryName = subcategory["name"] as String,
                    subcategoryId = subcategory["id"] as Int,
                    type = specialSelectedType ?: type,
                    isTV = isTV,
                    onItemClick = { item ->
                        navController.navigate(
                            "item_details/${item["id"]}/${specialSelectedType ?: type}?fromTmdb=false"
                        )
                    },
                    gridSize = gridSize,
                    showAddButton = true
                )
            } else {
                EmptyState(message = "No items available")
            }
        } ?: EmptyState(message = "No subcategory selected")
    }
}

@Composable
fun CategoryCard(
    category: Map<String, Any>,
    onClick: () -> Unit,
    isTV: Boolean,
    modifier: Modifier = Modifier
) {
    AdaptiveFocusableCard(
        isTV = isTV,
        onClick = onClick
    ) {
        Card(
            onClick = onClick,
            modifier = modifier,
            shape = RoundedCornerShape(16.dp)
        ) {
            CategoryCardContent(category)
        }
    }
}

@Composable
private fun CategoryCardContent(category: Map<String, Any>) {
    Row(
        modifier = Modifier.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Category icon
        Box(
            modifier = Modifier
                .size(48.dp)
                .background(
                    color = Color.Blue,
                    shape = RoundedCornerShape(24.dp)
                )
                .padding(12.dp),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = category["name"] as? String,
                tint = Color.White,
                modifier = Modifier.size(24.dp)
            )
        }

        // Weight takes the leftover width, which keeps the trailing icon at the row's end.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 16.dp)
        ) {
            // A missing name renders as empty text here instead of throwing.
            Text(
                text = category["name"] as? String ?: "",
                style = MaterialTheme.typography.bodyLarge.copy(
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 16.sp
                ),
                color = MaterialTheme.colorScheme.onSurface
            )

            (category["description"] as? String)?.let { description ->
                Text(
                    text = description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }

            // A missing count shows "0 subcategories", and any other value is printed with
            // toString.
            Text(
                text = "${category["subcategory_count"] ?: 0} subcategories",
                style = MaterialTheme.typography.labelSmall,
                color = Color(0xFF6B7280),
                modifier = Modifier.padding(top = 8.dp)
            )
        }

        // Arrow icon
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "Navigate",
            tint = Color(0xFF4A90E2),
            modifier = Modifier.size(20.dp)
        )
    }
}
