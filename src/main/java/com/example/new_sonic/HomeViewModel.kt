/*
 * Holds the home screen's state in Compose-observable properties and fills it once for each
 * ViewModel. loadData runs three steps in turn inside one coroutine: it fetches the content id
 * lists, then the special services, then reads the stored expiry date. Each step raises progress
 * by a third, and isLoading drops after the last one. Fetched ids and services are written to
 * SharedPreferences as JSON, and the ids are also written as string sets. A separate ads flow
 * downloads an ad list over HTTP and keeps the ads whose stored remaining count is above zero. It
 * then steps through them one at a time as the overlay is dismissed, lowering each ad's count.
 */
package com.example.new_sonic

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

class HomeViewModel : ViewModel() {
    var moviesIds by mutableStateOf<List<Int>>(emptyList())
    var seriesIds by mutableStateOf<List<Int>>(emptyList())
    var channelsIds by mutableStateOf<List<Int>>(emptyList())
    var specialServices by mutableStateOf<List<Map<String, Any?>>>(emptyList())
    /**
     * Starts true, so the screen shows loading before loadData has run or returned.
     */
    var isLoading by mutableStateOf(true)
    /**
     * Ranges from 0 to 1 and only rises, because the three load steps run in order and set it to
     * 1/3, 2/3 and 1.
     */
    var progress by mutableFloatStateOf(0f)
    var expDate by mutableStateOf("")
    var hideMatureContent by mutableStateOf(false)
    
    // Data loaded flag to prevent re-fetching
    var isDataLoaded: Boolean = false

    /**
     * isDataLoaded becomes true only at the end of the launched coroutine, so a call made before
     * that coroutine finishes still passes the guard.
     */
    fun loadData(apiService: ApiService, context: Context) {
        Log.d("HomeViewModel", "loadData called. isDataLoaded=$isDataLoaded, isLoading=$isLoading")
        // A repeat call still forces isLoading to false, so a screen that calls loadData again
        // after loading stops showing its loading state.
        if (isDataLoaded) {
             Log.d("HomeViewModel", "Data already loaded, skipping. Setting isLoading=false")
             isLoading = false
             return
        }
        // Always fetch from server
        Log.d("HomeViewModel", "No cache found, loading from API...")
        
        // viewModelScope is cancelled when the ViewModel is cleared. The suspend calls below run
        // one after another, so the services request starts only after the id request has ended.
        viewModelScope.launch {
             // Fetch content ids first
            initializeApp(apiService, context, onSuccess = { data ->
                // Access values from the response map
                moviesIds = (data["all_movies_ids"] as? JSONArray)?.toIntList() ?: emptyList()
                seriesIds = (data["all_series_ids"] as? JSONArray)?.toIntList() ?: emptyList()
                channelsIds = (data["all_channels_ids"] as? JSONArray)?.toIntList() ?: emptyList()
                // Save to cache
                saveToCache(context)
            })
            // Fetch special services
            fetchSpecialServices(apiService, onSuccess = { services ->
                specialServices = services
                saveSpecialServicesToCache(context, services)
            })
            // Fetch exp date
            fetchExpireDate(context, onSuccess = { date ->
                expDate = date
            })
            
            // This line is reached even when a request failed, because each step catches its own
            // exceptions. The data then counts as loaded, and only clearCache lets loadData fetch
            // again.
            isLoading = false
            isDataLoaded = true
            Log.d("HomeViewModel", "loadData finished")
        }
    }

    /**
     * Expects a map whose three id keys hold JSONArray values. A missing key or a value of another
     * type gives an empty list through the safe cast in loadData. onSuccess runs inside the try,
     * so an exception thrown by the callback is logged here as well.
     */
    private suspend fun initializeApp(apiService: ApiService, context: Context, onSuccess: (Map<String, Any>) -> Unit) {
        try {
            onSuccess(apiService.initializeApp())
        } catch (e: Exception) {
            Log.e("HomeViewModel", "Error loading content ids", e)
        }
        // Runs after the try/catch, so progress advances whether the request succeeded or failed.
        progress = 1f / 3
    }

    private suspend fun fetchSpecialServices(apiService: ApiService, onSuccess: (List<Map<String, Any?>>) -> Unit) {
        try {
            onSuccess(apiService.getSpecialServices())
        } catch (e: Exception) {
            Log.e("HomeViewModel", "Error loading special services", e)
        }
        // Set even on failure; in that case specialServices keeps its previous value.
        progress = 2f / 3
    }

    // The expiry date that login stored.
    private fun fetchExpireDate(context: Context, onSuccess: (String) -> Unit) {
        // Reads the value synchronously, without a request. A missing key gives an empty string.
        onSuccess(context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getString("exp_date", "") ?: "")
        progress = 1f
    }

    private fun loadFromCache(context: Context): Boolean {
        val prefs = context.getSharedPreferences("HomeCache", Context.MODE_PRIVATE)
        val gson = Gson()
        val moviesJson = prefs.getString("moviesIds", null)
        val seriesJson = prefs.getString("seriesIds", null)
        val channelsJson = prefs.getString("channelsIds", null)
        val specialServicesJson = prefs.getString("specialServices", null)
        
        if (moviesJson != null && seriesJson != null && channelsJson != null) {
            try {
                moviesIds = gson.fromJson(moviesJson, object : TypeToken<List<Int>>() {}.type)
                seriesIds = gson.fromJson(seriesJson, object : TypeToken<List<Int>>() {}.type)
                channelsIds = gson.fromJson(channelsJson, object : TypeToken<List<Int>>() {}.type)
                if (specialServicesJson != null) {
                    specialServices = gson.fromJson(specialServicesJson, object : TypeToken<List<Map<String, Any?>>>() {}.type)
                }
                return true
            } catch (e: Exception) {
                Log.e("HomeViewModel", "Error loading from cache", e)
            }
        }
        return false
    }

    /**
     * Called from the onSuccess callback after the three id properties have been assigned, so it
     * serialises the new values. The JSON lists in HomeCache keep order and duplicates, but the
     * string sets in AppPrefs drop both: for example, [3, 1, 3] becomes {"3", "1"}.
     */
    private fun saveToCache(context: Context) {
        val prefs = context.getSharedPreferences("HomeCache", Context.MODE_PRIVATE)
        val gson = Gson()
        prefs.edit().apply {
            putString("moviesIds", gson.toJson(moviesIds))
            putString("seriesIds", gson.toJson(seriesIds))
            putString("channelsIds", gson.toJson(channelsIds))
            // apply() queues the write to disk in the background instead of blocking the coroutine
            // as commit() would.
            apply()
        }
        // Categories, favorites and search read the same ids from AppPrefs, as string sets.
        context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().apply {
            putStringSet("moviesIds", moviesIds.map { it.toString() }.toSet())
            putStringSet("seriesIds", seriesIds.map { it.toString() }.toSet())
            putStringSet("channelsIds", channelsIds.map { it.toString() }.toSet())
            apply()
        }
        Log.d("HomeViewModel", "Data saved to cache")
    }
    
    /**
     * Stores the services under their own key, so a failed id request leaves this entry intact,
     * and the reverse holds too.
     */
    private fun saveSpecialServicesToCache(context: Context, services: List<Map<String, Any?>>) {
         val prefs = context.getSharedPreferences("HomeCache", Context.MODE_PRIVATE)
         val gson = Gson()
         prefs.edit().apply {
             putString("specialServices", gson.toJson(services))
             apply()
         }
    }

    /**
     * Clears only the HomeCache file. The id sets in AppPrefs and the ad counters in AdsPrefs stay
     * as they are; resetting the flag lets the next loadData fetch again.
     */
    fun clearCache(context: Context) {
        val prefs = context.getSharedPreferences("HomeCache", Context.MODE_PRIVATE)
        prefs.edit().clear().apply()
        isDataLoaded = false
        Log.d("HomeViewModel", "Cache cleared")
    }

    // ============================================
    // Ads Display Logic
    // ============================================
    var adsToShow by mutableStateOf<List<Ad>>(emptyList())
    
    /**
     * Indexes into adsToShow. It is reset to 0 when new ads are shown and after the last ad is
     * dismissed.
     */
    var currentAdIndex by mutableStateOf(0)
    
    var showAdsOverlay by mutableStateOf(false)
    
    /**
     * Limits the ad request to one for each ViewModel instance, whether it succeeds or not.
     */
    private var adsFetched = false

    /**
     * دالة جلب الإعلانات من API وفحص الصلاحية
     */
    fun fetchAds(context: Context) {
        // منع الجلب المتكرر
        if (adsFetched) return
        // Set before the coroutine starts, so a second call returns at once and a failed request
        // is not retried.
        adsFetched = true
        
        viewModelScope.launch {
            try {
                // 1. جلب الإعلانات من API
                val fetchedAds = fetchAdsFromApi()
                
                // The overlay turns on only when at least one ad survives both parsing and the
                // count filter; otherwise every ad property keeps its previous value.
                if (fetchedAds.isNotEmpty()) {
                    // 2. تصفية الإعلانات التي لديها عدد مرات متبقي > 0
                    val validAds = filterAdsBasedOnDisplayCount(context, fetchedAds)
                    
                    if (validAds.isNotEmpty()) {
                        // 3. عرض النوافذ المنبثقة
                        adsToShow = validAds
                        currentAdIndex = 0
                        showAdsOverlay = true
                        Log.d("HomeViewModel", "Showing ${validAds.size} ads")
                    }
                }
            } catch (e: Exception) {
                Log.e("HomeViewModel", "Error fetching ads", e)
            }
        }
    }
    
    /**
     * دالة جلب الإعلانات من API
     */
    private suspend fun fetchAdsFromApi(): List<Ad> = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher. A non-200 code and any exception both give an empty list, so
        // fetchAds never sees a network error.
        var connection: HttpURLConnection? = null
        try {
            val url = URL(serverAddress("https://api.media-portal.example/getAdsForApp"))
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // Both timeouts are in milliseconds, 10 seconds each.
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            
            val responseCode = connection.responseCode
            if (responseCode == 200) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                parseAdsResponse(response)
            } else {
                Log.e("HomeViewModel", "Ads API returned code: $responseCode")
                emptyList()
            }
        } catch (e: Exception) {
            Log.e("HomeViewModel", "Error fetching ads from API", e)
            emptyList()
        } finally {
            // Releases the connection and its streams, the error stream of a non-200 answer too.
            connection?.disconnect()
        }
    }
    
    /**
     * دالة تحليل استجابة API للإعلانات
     */
    private fun parseAdsResponse(jsonResponse: String): List<Ad> {
        // Expects a top-level JSON array of objects. If the text is malformed or any element is
        // not an object, the exception discards the whole list, not just that element.
        return try {
            val adsArray = JSONArray(jsonResponse)
            val adsList = mutableListOf<Ad>()
            
            for (i in 0 until adsArray.length()) {
                val adObj = adsArray.getJSONObject(i)
                // Missing fields take defaults: id 0, an empty image_url, display_times 1 and
                // duration 5.
                val ad = Ad(
                    id = adObj.optInt("id", 0),
                    imageUrl = adObj.optString("image_url", ""),
                    displayTimes = adObj.optInt("display_times", 1),
                    duration = adObj.optInt("duration", 5)
                )
                // Drops entries that cannot be identified or shown. For example,
                // {"id":0,"image_url":"a.png"} and {"id":4} are both skipped.
                if (ad.id > 0 && ad.imageUrl.isNotEmpty()) {
                    adsList.add(ad)
                }
            }
            adsList
        } catch (e: Exception) {
            Log.e("HomeViewModel", "Error parsing ads response", e)
            emptyList()
        }
    }
    
    /**
     * دالة تصفية الإعلانات بناءً على عدد مرات العرض المتبقية
     */
    private fun filterAdsBasedOnDisplayCount(context: Context, ads: List<Ad>): List<Ad> {
        // Once an ad has a stored counter, that counter overrides the API's display_times. For
        // example, with display_times 3 and two dismissals, the stored count is 1; one more
        // dismissal stores 0, and the ad is filtered out from then on.
        val prefs = context.getSharedPreferences("AdsPrefs", Context.MODE_PRIVATE)
        return ads.filter { ad ->
            val key = "ad_remaining_${ad.id}"
            // إذا لم يكن موجود من قبل، استخدم display_times من API كقيمة ابتدائية
            val remainingCount = if (prefs.contains(key)) {
                prefs.getInt(key, 0)
            } else {
                ad.displayTimes
            }
            remainingCount > 0
        }
    }
    
    /**
     * دالة تسجيل عرض الإعلان (إنقاص العدد)
     */
    fun onAdDisplayed(context: Context, adId: Int) {
        // Uses the same key scheme as filterAdsBasedOnDisplayCount, so both read and write one
        // counter for each ad id.
        val prefs = context.getSharedPreferences("AdsPrefs", Context.MODE_PRIVATE)
        val key = "ad_remaining_$adId"
        
        // الحصول على العدد الحالي أو عدد مرات العرض الأصلي
        val currentRemaining = if (prefs.contains(key)) {
            prefs.getInt(key, 0)
        } else {
            // The first display starts from the API's displayTimes. An id that is not in adsToShow
            // falls back to 1, so its stored count becomes 0.
            adsToShow.find { it.id == adId }?.displayTimes ?: 1
        }
        
        // إنقاص العدد
        val newRemaining = (currentRemaining - 1).coerceAtLeast(0)
        // coerceAtLeast keeps the stored count from going below zero if an ad is recorded again
        // after reaching 0.
        prefs.edit().putInt(key, newRemaining).apply()
        
        Log.d("HomeViewModel", "Ad $adId displayed. Remaining: $newRemaining")
    }
    
    /**
     * دالة إغلاق الإعلان الحالي والانتقال للتالي
     */
    fun onAdDismissed(context: Context) {
        // تسجيل عرض الإعلان الحالي
        if (currentAdIndex < adsToShow.size) {
            // Counts the ad as displayed on dismissal, not when it first appears on screen.
            val currentAd = adsToShow[currentAdIndex]
            onAdDisplayed(context, currentAd.id)
        }
        
        // الانتقال للإعلان التالي
        if (currentAdIndex < adsToShow.size - 1) {
            // With three ads, the index moves 0→1→2. The third dismissal hides the overlay and
            // resets the index to 0, while adsToShow keeps its contents.
            currentAdIndex++
        } else {
            // انتهت جميع الإعلانات
            showAdsOverlay = false
            currentAdIndex = 0
        }
    }
    
    /**
     * دالة التعامل مع النقر على الإعلان
     */
    fun onAdClicked(context: Context) {
        // حالياً نقوم بإغلاق الإعلان وتسجيل العرض
        onAdDismissed(context)
    }
    
    /**
     * الحصول على الإعلان الحالي للعرض
     */
    fun getCurrentAd(): Ad? {
        // Returns null when the index is past the end, for example when adsToShow is empty.
        return if (currentAdIndex < adsToShow.size) adsToShow[currentAdIndex] else null
    }
}

/**
 * getInt throws JSONException for an element it cannot read as an int. Inside initializeApp's
 * onSuccess, that exception is caught and logged, and the properties assigned before it keep their
 * new values.
 */
fun JSONArray.toIntList(): List<Int> = List(length()) { getInt(it) }
