/*
 * Copies every legacy preference into the app preferences once, then sets settings_migrated so
 * later runs return at once. Values of the listed types keep their key, string sets have each
 * element turned into a string, and any other type is skipped. All writes go into one commit
 * together with the flag.
 */
package com.jalberix.wialon.domain.interactor.migration

import android.content.SharedPreferences
import com.jalberix.wialon.domain.interactor.UseCase

class MigrateSettingsIfNeeded(private val legacy: SharedPreferences, private val prefs: SharedPreferences) : UseCase<Unit>() {

    override fun run() {
        if (prefs.getBoolean("settings_migrated", false)) return
        val editor = prefs.edit()
        for ((key, value) in legacy.all) {
            when (value) {
                is String -> editor.putString(key, value)
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                is Float -> editor.putFloat(key, value)
                is Boolean -> editor.putBoolean(key, value)
                is Set<*> -> editor.putStringSet(key, value.map { "$it" }.toSet())
            }
        }
        editor.putBoolean("settings_migrated", true).commit()
    }
}
