/*
 * Defines the app's single Preferences DataStore as a Context extension, stored under the file
 * name "session", plus five string keys for entries in it; the delegate keeps one DataStore per
 * process, and all of these are internal to this module.
 */
package xyz.obdanix.applib.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

/** The saved session (token and profile) that ApiClient reads and writes. */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "session")

internal val KEY_TOKEN = stringPreferencesKey("token")
internal val KEY_QQ = stringPreferencesKey("qq")
internal val KEY_NICK = stringPreferencesKey("nickname")
internal val KEY_AVATAR = stringPreferencesKey("avatar")
internal val KEY_ROLE = stringPreferencesKey("role")
