package com.example.new_sonic

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope

// Parts of the categories screen (ParentCategories.kt) that it calls under these names.

// Card widths of the subcategory carousel, relative to its base width: the centre card, its
// neighbours and the rest; the infinite (repeated) list keeps the cards a little narrower.
const val FIXED_CENTER_SCALE = 1.3f
const val FIXED_ADJACENT_SCALE = 1.0f
const val FIXED_DISTANT_SCALE = 0.8f
const val FIXED_CENTER_SCALE_INFINITE = 1.2f
const val FIXED_ADJACENT_SCALE_INFINITE = 0.95f
const val FIXED_DISTANT_SCALE_INFINITE = 0.75f

val FocusRingColor = Color(0xFF1198D1)
val OnSurfaceColor = Color.White

object AdaptiveDimensions {
    object AdaptivePadding {
        val small = 8.dp
    }

    object AdaptiveSpacing {
        val small = 8.dp
    }
}

// The list helpers name a subcategory type; subcategories themselves are maps.
class SubCategory

// The adult-content PIN is the one settings keep (AppPrefs "mature_content_pin").
object AdminSettingsActivity {
    fun getSavedAdultContentPin(context: Context): String? =
        context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getString("mature_content_pin", null)

    fun setAdultContentAccessPermission(context: Context, granted: Boolean) =
        context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putBoolean("adult_content_access", granted).apply()
}

fun Map<String, Any?>.mapToMediaItem(): MediaItem = mapToMediaItem(this)

// On TV a chip takes focus; left and right move along its row of requesters.
fun getTVFocusModifier(isTV: Boolean, focusRequester: FocusRequester, focusRequesters: List<FocusRequester>, index: Int): Modifier =
    if (!isTV) Modifier else Modifier.focusable().onKeyEvent { event ->
        if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
        val target = when (event.nativeKeyEvent.keyCode) {
            android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> focusRequesters.getOrNull(index + 1)
            android.view.KeyEvent.KEYCODE_DPAD_LEFT -> focusRequesters.getOrNull(index - 1)
            else -> null
        }
        target?.requestFocus()
        target != null
    }

// One tab label: bold and shadowed when selected; the Spacetoon tabs take their yellow underline.
@Composable
internal fun <T : Any> BoxScope.CustomTabRowItemContent(
    onTabSelected: (Int) -> Unit,
    index: Int,
    focusHandler: FocusHandler,
    items: List<T>,
    coroutineScope: CoroutineScope,
    scrollState: ScrollState,
    isSpacetoon: Boolean,
    getTabText: (T) -> String,
    item: T,
    selectedIndex: Int,
    selectedFontWeight: FontWeight,
    unselectedFontWeight: FontWeight,
    selectedFontSize: TextUnit,
    unselectedFontSize: TextUnit,
    selectedColor: Color,
    unselectedColor: Color,
    shadowColor: Color,
    shadowOffset: Offset,
    shadowBlurRadius: Float
) {
    val isSelected = index == selectedIndex
    val modifier = Modifier
        .focusRequester(focusHandler.getFocusRequester(index))
        .onKeyEvent(CustomTabRowKeyHandler(index, items, focusHandler, coroutineScope, scrollState))
        .focusable()
        .padding(horizontal = 12.dp, vertical = 8.dp)
    if (isSpacetoon) {
        Row(modifier) { TabLabelContent(isSelected, getTabText(item))(this) }
    } else {
        Text(
            text = getTabText(item),
            color = if (isSelected) selectedColor else unselectedColor,
            fontSize = if (isSelected) selectedFontSize else unselectedFontSize,
            fontWeight = if (isSelected) selectedFontWeight else unselectedFontWeight,
            style = TextStyle(shadow = if (isSelected) Shadow(shadowColor, shadowOffset, shadowBlurRadius) else null),
            modifier = modifier
        )
    }
}

// One genre tile of the provider's genre grid, in the genre's own colour.
@Composable
fun genreGridItem(
    genre: String,
    index: Int,
    randomColors: Map<String, Color>,
    firstItemFocusRequester: FocusRequester,
    onGenreTap: (String) -> Unit,
    isTV: Boolean
) {
    AdaptiveFocusableCard(
        onClick = { onGenreTap(genre) },
        isTV = isTV,
        modifier = Modifier.padding(6.dp),
        focusRequester = if (index == 0) firstItemFocusRequester else null
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.6f)
                .clip(RoundedCornerShape(12.dp))
                .background(randomColors[genre] ?: Color.LightGray),
            contentAlignment = Alignment.Center
        ) {
            Text(genre, color = Color.Black, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

// The genre and rating choices of the filter dialog; each pick closes it.
@Composable
fun FilterDropdownCardContent(
    genres: List<String>,
    onGenreSelected: (String?) -> Unit,
    onDismiss: () -> Unit,
    isTV: Boolean,
    selectedGenre: String,
    onRatingSelected: (String?) -> Unit,
    selectedRating: String
) {
    Column(Modifier.padding(12.dp)) {
        Text("Genre", color = Color.White, fontWeight = FontWeight.Bold)
        (listOf("All") + genres).forEach { genre ->
            TextButton(onClick = { onGenreSelected(genre); onDismiss() }) {
                Text(genre, color = Color.White, fontWeight = if (genre == selectedGenre) FontWeight.Bold else FontWeight.Normal)
            }
        }
        Text("Rating", color = Color.White, fontWeight = FontWeight.Bold)
        listOf("None", "Ascending", "Descending").forEach { rating ->
            TextButton(onClick = { onRatingSelected(rating); onDismiss() }) {
                Text(rating, color = Color.White, fontWeight = if (rating == selectedRating) FontWeight.Bold else FontWeight.Normal)
            }
        }
    }
}

// One card of the subcategory carousel: image, gradient, number and name.
@Composable
fun NetflixSubcategoryItem(
    name: String,
    imageUrl: String,
    gradientColors: List<Color>,
    isSelected: Boolean,
    onClick: () -> Unit,
    cornerRadius: Dp,
    itemNumber: Int,
    showNumber: Boolean,
    isTV: Boolean,
    isCenter: Boolean,
    onFocused: (Boolean) -> Unit,
    onKeyDown: (Int) -> Boolean,
    focusRequester: FocusRequester?,
    tvItemWidth: Dp
) {
    val shape = RoundedCornerShape(cornerRadius)
    Box(
        modifier = Modifier
            .width(tvItemWidth)
            .fillMaxSize()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { onFocused(it.isFocused) }
            .onKeyEvent { event -> event.type == KeyEventType.KeyDown && onKeyDown(event.nativeKeyEvent.keyCode) }
            .focusable(isTV)
            .clip(shape)
            .border(2.dp, if (isSelected || isCenter) Color.White else Color.Transparent, shape)
            .background(Brush.verticalGradient(gradientColors))
            .clickable(onClick = onClick)
    ) {
        AsyncImage(model = imageUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        Column(Modifier.align(Alignment.BottomStart).padding(8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            if (showNumber) Text("$itemNumber", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
            Text(name, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)
        }
    }
}

// The calls below pass what the functions of these names lack.

@Composable
fun CategoryCard(
    category: Map<String, Any>,
    isTV: Boolean,
    isFocused: Boolean,
    onClick: () -> Unit,
    onFocus: (Boolean) -> Unit,
    fontSize: TextUnit,
    focusRequester: FocusRequester?
) = CategoryCard(
    category = category,
    onClick = onClick,
    isTV = isTV,
    modifier = Modifier
        .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
        .onFocusChanged { onFocus(it.isFocused) }
        .border(2.dp, if (isFocused) FocusRingColor else Color.Transparent, RoundedCornerShape(16.dp))
)

// A movie, series or channel card, by type.
@Composable
fun MediaItemCard(item: Map<String, Any?>, type: String, onClick: (Map<String, Any?>) -> Unit, isTV: Boolean, modifier: Modifier = Modifier) {
    val onTap = remember(item, onClick) { { onClick(item) } }
    // The cell's shape, as NonScrollableItemsGrid gives it.
    Box(modifier.aspectRatio(0.9f).padding(2.dp)) {
        when (type) {
            "movies" -> MovieItemCard(item.mapToMediaItem(), onTap, isTV, Modifier.fillMaxSize())
            "series" -> SeriesItemCard(item.mapToMediaItem(), onTap, isTV, Modifier.fillMaxSize())
            else -> ChannelItemCard(item, onTap, isTV, Modifier.fillMaxSize())
        }
    }
}
