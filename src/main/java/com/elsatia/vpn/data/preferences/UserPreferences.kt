/*
 * Keeps three user settings in the Context's DataStore and exposes each as a Flow that emits a new
 * value whenever the stored preferences change. Each read picks one key from the preferences
 * snapshot and falls back to a default when it is absent, and each write runs a suspending edit on
 * a single key.
 */
package com.elsatia.vpn.data.preferences

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Persists lightweight user state via DataStore: disclosure flag, saved
 * remaining seconds, and selected server.
 */
class UserPreferences(private val context: Context) {

    /**
     * These names are the stored identifiers, so renaming one leaves earlier saved values unread
     * and their defaults returned.
     */
    private object Keys {
        val DISCLOSURE_ACCEPTED = booleanPreferencesKey("disclosure_accepted")
        val SAVED_REMAINING_SECONDS = longPreferencesKey("saved_remaining_seconds")
        val SELECTED_SERVER_ID = stringPreferencesKey("selected_server_id")
    }

    /**
     * Emits false until setDisclosureAccepted has written a value.
     */
    val isDisclosureAccepted: Flow<Boolean> = context.dataStore.data
        .map { prefs -> prefs[Keys.DISCLOSURE_ACCEPTED] ?: false }

    /**
     * Returns the last saved remaining seconds, or 15 minutes if nothing was saved yet.
     */
    val savedRemainingSeconds: Flow<Long> = context.dataStore.data
        .map { prefs -> prefs[Keys.SAVED_REMAINING_SECONDS] ?: 15 * 60L }

    /**
     * Falls back to "auto" when no id has been saved.
     */
    val selectedServerId: Flow<String> = context.dataStore.data
        .map { prefs -> prefs[Keys.SELECTED_SERVER_ID] ?: "auto" }

    suspend fun setDisclosureAccepted(accepted: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[Keys.DISCLOSURE_ACCEPTED] = accepted
        }
    }

    /**
     * The value is stored unchecked, so zero or negative seconds come back as given from
     * savedRemainingSeconds.
     */
    suspend fun saveRemainingSeconds(seconds: Long) {
        context.dataStore.edit { prefs ->
            prefs[Keys.SAVED_REMAINING_SECONDS] = seconds
        }
    }

    suspend fun saveSelectedServerId(id: String) {
        context.dataStore.edit { prefs ->
            prefs[Keys.SELECTED_SERVER_ID] = id
        }
    }
}
