package fi.galrenex.declaration

import android.content.Context
import org.json.JSONObject

/**
 * The join in progress, kept across restarts; a broken store throws on load.
 */
internal class JoinStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("galrenex_join", Context.MODE_PRIVATE)

    fun load(): PendingJoin? = prefs.getString(KEY, null)?.let { JoinProtocol.restore(JSONObject(it)) }

    fun save(pending: PendingJoin) = check(prefs.edit().putString(KEY, pending.json().toString()).commit())

    fun clear() = check(prefs.edit().remove(KEY).commit())

    private companion object {
        const val KEY = "pending_join"
    }
}
