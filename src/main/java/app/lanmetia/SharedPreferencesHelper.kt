/*
 * Writes string values into the private preferences file named after the package; apply() saves to
 * disk asynchronously.
 */
package app.lanmetia

import android.content.Context

class SharedPreferencesHelper(context: Context) {
    private val preferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    fun sharedPreferencesSave(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }
}
