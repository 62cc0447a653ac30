package com.elsatia.vpn.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The one preferences file behind UserPreferences. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "user_preferences")
