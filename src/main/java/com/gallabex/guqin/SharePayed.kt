/*
 * Opens the "default" SharedPreferences on first use and caches it for the process. Blank values
 * are ignored, so a key cannot be cleared here, and blank keys read as null.
 */
package com.gallabex.guqin

import android.content.Context
import android.content.SharedPreferences

object SharePayed {
    private lateinit var sps: SharedPreferences
    private fun getSps(context: Context): SharedPreferences {
        if (!this::sps.isInitialized) {
            sps = context.getSharedPreferences("default", Context.MODE_PRIVATE)
        }
        return sps
    }

    fun putString(key: String, value: String?, context: Context) {
        if (value.isNullOrBlank()) {
            return
        }
        getSps(context).edit().apply {
            putString(key, value)
            // commit() writes synchronously on the caller's thread.
            commit()
        }
    }

    fun getString(key: String, context: Context): String? {
        if (key.isBlank()) {
            return null
        }
        return getSps(context).getString(key, null)
    }

}
