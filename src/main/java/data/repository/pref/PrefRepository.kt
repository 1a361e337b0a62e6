package data.repository.pref

import android.content.Context
import java.util.UUID
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** The app's settings on SharedPreferences. */
class PrefRepository(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** Made once and kept, so every call sends the same id. */
    fun getDeviceId(): String = prefs.getString("device_id", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }

    /** A JSON object of function names to key codes, or "" for none. */
    fun getDpadConfig(): String = prefs.getString("dpad_config", "")!!

    /** The server's base address, e.g. http://host:port/ */
    var serverUrl by setting("server_url")
    var username by setting("username")
    var password by setting("password")
    var token by setting("token")

    var favoriteIds: Set<String>
        get() = prefs.getStringSet("favorites", emptySet())!!
        set(value) = prefs.edit().putStringSet("favorites", value).apply()

    private fun setting(key: String) = object : ReadWriteProperty<Any?, String> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = prefs.getString(key, "")!!

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) =
            prefs.edit().putString(key, value).apply()
    }
}
