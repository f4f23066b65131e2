package com.example.xget.util

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject

/**
 * One id per install: made on first use and kept in the app's own preferences, so every call
 * returns the same value until the app's data is cleared.
 */
class DeviceIdProvider @Inject constructor(
    @ApplicationContext private val context: Context
) {
    fun getDeviceId(): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_DEVICE_ID, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_DEVICE_ID, id).commit()
        return id
    }

    private companion object {
        const val PREFS = "device_id"
        const val KEY_DEVICE_ID = "device_id"
    }
}
