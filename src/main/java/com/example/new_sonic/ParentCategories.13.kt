package com.example.new_sonic

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Church
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Mosque
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Theaters
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavController
import com.google.gson.Gson
import kotlinx.coroutines.delay

@Composable
fun SubcategoryCard(
    subcategory: Map<String, Any>,
    onClick: () -> Unit,
    isTV: Boolean,
    modifier: Modifier = Modifier,
    gridSize: GridSize
) {
    // Focus handling comes from AdaptiveFocusableCard, while the inner Card takes the same onClick
    // so touch input works too.
    AdaptiveFocusableCard(
        onClick = onClick,
        isTV = isTV
    ) {
        Card(
            onClick = onClick,
            modifier = modifier,
            shape = RoundedCornerShape(16.dp)
        ) {
            // The name may arrive with "&amp;" escaped, and this turns it back into "&" for
            // display and matching. A missing name becomes "".
            val categoryName = subcategory["name"]?.toString()?.replace("&amp;", "&") ?: ""

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(AdaptiveDimensions.AdaptivePadding.small),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Icon(
                    when {
                        // The branches are tested top to bottom and the first match wins, so
                        // "Arabic Drama" gets the Language icon, not Theaters. Any name with no
                        // match, including an empty one, falls through to Movie.
                        categoryName.contains("Arabic", ignoreCase = true) || categoryName.contains("عربي") -> Icons.Default.Language
                        // The "EN" test is case-sensitive and matches anywhere in the name, so a
                        // name such as "GREEN" picks the Translate icon ahead of every rule below
                        // it.
                        categoryName.contains("English", ignoreCase = true) || categoryName.contains("EN") -> Icons.Default.Translate
                        categoryName.contains("Indian", ignoreCase = true) || categoryName.contains("Hindi") -> Icons.Default.Public
                        categoryName.contains("Bangla", ignoreCase = true) || categoryName.contains("Bengali") -> Icons.Default.MusicNote
                        categoryName.contains("DRAMA", ignoreCase = true) || categoryName.contains("درامز") -> Icons.Default.Theaters
                        categoryName.contains("BEIN", ignoreCase = true) || categoryName.contains("بي ان") -> Icons.Default.LiveTv
                        categoryName.contains("RAMADAN", ignoreCase = true) || categoryName.contains("رمضان") -> Icons.Default.Mosque
                        categoryName.contains("Pakistani", ignoreCase = true) || categoryName.contains("باكستانية") -> Icons.Default.Flag
                        categoryName.contains("Islamic", ignoreCase = true) || categoryName.contains("إسلامي") -> Icons.Default.Church
                        categoryName.contains("Turkish", ignoreCase = true) || categoryName.contains("تركية") -> Icons.Default.Public
                        categoryName.contains("Animation", ignoreCase = true) || categoryName.contains("أنيميشن") -> Icons.Default.NewReleases
                        else -> Icons.Default.Movie
                    },
                    contentDescription = null,
                    tint = FocusRingColor,
                    modifier = Modifier.size(48.dp)
                )
                Spacer(modifier = Modifier.height(AdaptiveDimensions.AdaptiveSpacing.small))
                Text(
                    text = categoryName,
                    color = OnSurfaceColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * Navigate to channel player with all necessary data
 */
fun navigateToChannelPlayer(
    navController: NavController,
    item: HashMap<String, Any>,
    categoryName: String,
    items: List<HashMap<String, Any>>,
    categoryId: Int,
    allCategories: List<HashMap<String, Any>>,
    context: Context
) {
    // Any failure in serialising, storing or navigating is logged and swallowed, and the user
    // stays on the current screen.
    try {
        // Store the lists in SharedPreferences
        val sharedPreferences = context.getSharedPreferences("channel_player_prefs", Context.MODE_PRIVATE)

        // Convert data to JSON strings
        val itemJson = Gson().toJson(item)
        // Only the single item travels in the route. The two lists go into SharedPreferences under
        // "channel_items" and "channel_all_categories", and the player screen must read them back
        // from those keys. apply() updates the in-memory values at once and writes to disk later.
        val itemsJson = Gson().toJson(items)
        val allCategoriesJson = Gson().toJson(allCategories)

        // Store in SharedPreferences
        sharedPreferences.edit()
            .putString("channel_items", itemsJson)
            .putString("channel_all_categories", allCategoriesJson)
            .apply()

        // URL encode the parameters
        val encodedItem = Uri.encode(itemJson)
        // The JSON and the name can contain '&', '?' or '=', which would split the route's query
        // string unless encoded.
        val encodedCategoryName = Uri.encode(categoryName)

        // Navigate with minimal data
        navController.navigate(
            "playChannel?item=$encodedItem&category=$encodedCategoryName&categoryId=$categoryId"
        )

    } catch (e: Exception) {
        android.util.Log.e("Navigation", "Failed to navigate to channel player", e)
    }
}

/**
 * Output order follows currentCategories. Each "id" must be a non-null Int, or the cast throws. A
 * category with no entry in itemsMap gets an empty "items" list, and a missing name becomes "".
 */
fun combineCategoriesWithItems(
    currentCategories: List<HashMap<String, Any>>,
    itemsMap: Map<Int, List<Map<String, Any>>>
): ArrayList<HashMap<String, Any>> {
    return currentCategories.map { category ->
        val categoryId = category["id"] as Int
        hashMapOf(
            "id" to categoryId,
            "name" to (category["name"] ?: ""),
            "items" to (itemsMap[categoryId] ?: emptyList())
        )
    }.toCollection(ArrayList())
}

@Composable
fun AdultContentPinDialog(
    isTV: Boolean,
    onDismiss: () -> Unit,
    onSuccess: () -> Unit,
    onError: () -> Unit
) {
    val context = LocalContext.current
    var pinCode by remember { mutableStateOf("") }
    var pinError by remember { mutableStateOf(false) }

    // Focus management
    val pinInputFocusRequester = remember { FocusRequester() }
    val submitButtonFocusRequester = remember { FocusRequester() }
    val cancelButtonFocusRequester = remember { FocusRequester() }

    // Auto-focus PIN input on TV when dialog opens
    LaunchedEffect(Unit) {
        if (isTV) {
            // The short wait lets the dialog content attach its focus requester first. The catch
            // covers a request made while it is not attached.
            delay(100)
            try {
                pinInputFocusRequester.requestFocus()
            } catch (e: Exception) {
                // Focus request failed
            }
        }
    }

    // The platform default width is turned off on TV so the fixed 400.dp surface width takes
    // effect.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = !isTV
        )
    ) {
        Surface(
            modifier = Modifier
                .width(if (isTV) 400.dp else 300.dp)
                .onKeyEvent { keyEvent ->
                    if (keyEvent.type == KeyEventType.KeyDown) {
                        when (keyEvent.key) {
                            // Returning true marks these key-downs as handled, so they go no
                            // further up from the dialog surface.
                            Key.DirectionUp, Key.DirectionDown,
                            Key.DirectionLeft, Key.DirectionRight -> {
                                true // Consume directional keys
                            }
                            // Back and Escape dismiss on key-down here as well as through
                            // dismissOnBackPress.
                            Key.Back, Key.Escape -> {
                                onDismiss()
                                true
                            }
                            else -> false
                        }
                    } else false
                },
            shape = RoundedCornerShape(16.dp),
            color = Color(0xFF1E1E2E)
        ) {
            Column(
                modifier = Modifier.padding(all = if (isTV) 32.dp else 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Title
                Text(
                    text = "Enter PIN Code",
                    color = Color.White,
                    style = MaterialTheme.typography.titleLarge
                )

                Spacer(modifier = Modifier.height(24.dp))

                // PIN Input Field - Focusable on TV
                OutlinedTextField(
                    value = pinCode,
                    onValueChange = {
                        pinCode = it
                        pinError = false
                    },
                    label = { Text("PIN Code", color = Color.White.copy(alpha = 0.7f)) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    isError = pinError,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            if (isTV) {
                                try {
                                    // On TV, Done moves focus to Submit instead of submitting, so
                                    // the PIN is checked only when Submit is pressed.
                                    submitButtonFocusRequester.requestFocus()
                                } catch (e: Exception) { }
                            }
                        }
                    ),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        cursorColor = Color.Red,
                        focusedBorderColor = Color.Red,
                        unfocusedBorderColor = Color.Gray
                    ),
                    modifier = Modifier
                        .focusRequester(pinInputFocusRequester)
                        .focusable(enabled = isTV)
                        .fillMaxWidth()
                )

                if (pinError) {
                    Text(
                        text = "Wrong code",
                        color = Color.Red,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                }

                Spacer(modifier = Modifier.height(24.dp))

                // Buttons - Both focusable on TV
                Row(
                    horizontalArrangement = Arrangement.Absolute.Right,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Cancel Button
                    TextButton(
                        onClick = onDismiss,
                        modifier = Modifier
                            .focusRequester(cancelButtonFocusRequester)
                            .focusable(enabled = isTV)
                    ) {
                        Text(
                            "Cancel",
                            color = Color.White
                        )
                    }

                    Spacer(modifier = Modifier.width(8.dp))

                    // Submit Button
                    Button(
                        onClick = {
                            val savedPin = AdminSettingsActivity.getSavedAdultContentPin(context)
                            if (savedPin.isNullOrEmpty()) {
                                onError()
                            } else if (pinCode == savedPin) {
                                // The permission is saved before onSuccess runs, so the caller
                                // already sees access granted.
                                AdminSettingsActivity.setAdultContentAccessPermission(context, true)
                                onSuccess()
                            } else {
                                // The error flag stays set until the next edit, because
                                // onValueChange clears it.
                                pinError = true
                                onError()
                            }
                        },
                        enabled = pinCode.isNotEmpty(),
                        modifier = Modifier
                            .focusRequester(submitButtonFocusRequester)
                            .focusable(enabled = isTV),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Red,
                            disabledContainerColor = Color.Gray
                        )
                    ) {
                        Text("Submit")
                    }
                }
            }
        }
    }
}
