package com.example.new_sonic

import android.app.UiModeManager
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.provider.Settings
import unnamed.MacAddressHelper

fun Context.getAndroidId(): String? = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

// Both forms are called; the JVM name keeps them apart.
@JvmName("androidIdOf")
fun getAndroidId(context: Context): String? = context.getAndroidId()

// MacAddressHelper reads these two from the network interfaces and system properties alone; its
// context serves only its Wi-Fi lookups, so none is needed here. Its text "null" is no address.
fun getMacAddress(): String? = MacAddressHelper(ContextWrapper(null)).getMacAddress().takeIf { it != "null" }

fun getTvBoxMacAddress(): String? = MacAddressHelper(ContextWrapper(null)).getTvBoxMacAddress()

fun Context.isTvDevice(): Boolean =
    (getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
        packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

@JvmName("isTv")
fun isTvDevice(context: Context): Boolean = context.isTvDevice()
