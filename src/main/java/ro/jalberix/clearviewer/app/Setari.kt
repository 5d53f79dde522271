package ro.jalberix.clearviewer.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

/** Ultimul identificator reținut și preferințele app. */
class Setari(context: Context) {
    /**
     * One private preferences file holds all the settings below and the recent-connections list.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("clearviewer", Context.MODE_PRIVATE)

    /** Ultimul ID reținut. */
    var ultimulId: String?
        get() = prefs.getString("ultimulId", null)
        set(v) = prefs.edit().putString("ultimulId", v).apply()

    /** Numele afişat al acestui telefon; implicit modelul dispozitivului. */
    var numeAfisat: String
        get() = prefs.getString("nume", null) ?: (Build.MODEL ?: "Telefon")
        set(v) = prefs.edit().putString("nume", v.trim().take(100)).apply()

    /** Dacă ghidul de configurare a fost văzut. */
    var configurareVazuta: Boolean
        get() = prefs.getBoolean("configurareVazuta", false)
        set(v) = prefs.edit().putBoolean("configurareVazuta", v).apply()

    /** Calitatea cadrelor (10–95); implicit 60. */
    var calitate: Int
        get() = prefs.getInt("calitate", 60)
        set(v) = prefs.edit().putInt("calitate", v.coerceIn(10, 95)).apply()

    /** Istoricul conexiunilor, cele mai recente primele. */
    fun recente(): List<Recent> {
        // Unparseable stored JSON yields an empty history instead of an exception.
        val arr = try { JSONArray(prefs.getString("recente", "[]")) } catch (e: Exception) { JSONArray() }
        val lista = (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // Entries that are not objects are skipped, and empty strings written for null fields
            // read back as null.
            Recent(o.optString("id"), o.optString("nume").ifEmpty { null },
                o.optString("amprenta").ifEmpty { null }, o.optLong("la"))
        }
        return lista.sortedByDescending { it.ultimaData }
    }

    private fun salveaza(l: List<Recent>) {
        val arr = JSONArray()
        // Callers pass newest first, so only the 50 most recent entries survive.
        l.take(50).forEach {
            arr.put(JSONObject().put("id", it.id).put("nume", it.nume ?: "")
                .put("amprenta", it.amprenta ?: "").put("la", it.ultimaData))
        }
        prefs.edit().putString("recente", arr.toString()).apply()
    }

    fun amprentaRetinuta(id: String): String? = recente().firstOrNull { it.id == id }?.amprenta

    fun retine(id: String, nume: String?, amprenta: String?) {
        val lista = recente().toMutableList()
        val vechi = lista.firstOrNull { it.id == id }
        lista.removeAll { it.id == id }
        // A stored name (the user's own) stays; [nume] names only an entry that has none. A null
        // fingerprint keeps the previous one. The entry moves to the front with the current time.
        lista.add(0, Recent(id, vechi?.nume ?: nume, amprenta ?: vechi?.amprenta,
            System.currentTimeMillis()))
        salveaza(lista)
    }

    fun redenumeste(id: String, nume: String) =
        salveaza(recente().map { if (it.id == id) it.copy(nume = nume.trim().ifEmpty { null }) else it })

    fun sterge(id: String) = salveaza(recente().filterNot { it.id == id })
}
