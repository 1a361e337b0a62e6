package data.repository.pref

import android.content.Context
import java.util.UUID

/** The app's settings on SharedPreferences. */
class PrefRepository(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** Made once and kept, so every call sends the same id. */
    fun getDeviceId(): String = prefs.getString("device_id", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }

    /** A JSON object of function names to key codes, or "" for none. */
    fun getDpadConfig(): String = prefs.getString("dpad_config", "")!!

    /** The server's base address, e.g. http://host:port/ */
    var serverUrl: String
        get() = prefs.getString("server_url", "")!!
        set(value) = prefs.edit().putString("server_url", value).apply()

    var username: String
        get() = prefs.getString("username", "")!!
        set(value) = prefs.edit().putString("username", value).apply()

    var password: String
        get() = prefs.getString("password", "")!!
        set(value) = prefs.edit().putString("password", value).apply()

    var token: String
        get() = prefs.getString("token", "")!!
        set(value) = prefs.edit().putString("token", value).apply()

    var favoriteIds: Set<String>
        get() = prefs.getStringSet("favorites", emptySet())!!
        set(value) = prefs.edit().putStringSet("favorites", value).apply()
}
