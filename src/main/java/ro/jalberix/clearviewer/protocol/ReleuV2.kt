/*
 * Checks relay messages against a table of field names and kinds for each direction, and builds
 * the outgoing messages. parseaza picks the table by CanalReleuV2 and rejects any field not in the
 * type's schema. It then requires each non-optional field and checks the kind of each field
 * present, throwing EroareProtocol with a short reason on the first failure. The builders
 * serialise with buildJsonObject and leave out optional fields that are null.
 */
package ro.jalberix.clearviewer.protocol

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Mesajele JSON schimbate cu releul (v2): constructorii celor trimise de instanță
 * și validarea strictă a celor primite, pe direcții.
 */
object ReleuV2 {
    /** Motivele de refuz: cele deosebite de solicitant și cele trimise de instanță. */
    val MOTIVE_REFUZ = setOf("absent", "utilizator", "ocupat", "timeout", "eroare", "mod-refuzat")

    // Tipul câmpului: S = șir, B = octeți base64url, I = întreg, L = boolean. „?” = opțional.
    private val HANDSHAKE = mapOf("sid" to "S", "cheieIdentitate" to "B", "cheieEfemera" to "B",
        "semnatura" to "B", "nume" to "S", "parolaSare" to "B?", "parolaIteratii" to "I?")

    /**
     * Keys are values of "t"; a type not listed here is rejected when read in this direction.
     */
    private val SPRE_INSTANTA = mapOf(
        "provocare" to mapOf("nonce" to "S"),
        "autentificat" to mapOf("id" to "S"),
        "acceptat" to mapOf("sid" to "S"),
        "cerere-trimisa" to mapOf("cid" to "S", "sid" to "S"),
        "cerere-esuata" to mapOf("cid" to "S", "cod" to "S"),
        "refuz" to mapOf("sid" to "S", "motiv" to "S"),
        "inchis" to mapOf("sid" to "S", "motiv" to "S"),
        "cerere-primita" to mapOf("sid" to "S", "de" to "S", "cheie" to "B", "nume" to "S",
            "drepturi" to "S", "angajament" to "B", "motiv" to "S?"),
        "bilet" to mapOf("sid" to "S"),
        "eroare" to mapOf("cod" to "S"),
        "handshake" to HANDSHAKE,
    )

    /**
     * Used for messages read in the other direction; refuz and handshake appear in both tables.
     */
    private val SPRE_RELEU = mapOf(
        "autentificare" to mapOf("cheie" to "B", "scop" to "S", "sid" to "S?", "semnatura" to "B", "versiune" to "S"),
        "cerere" to mapOf("cid" to "S", "tinta" to "S", "nume" to "S", "drepturi" to "S",
            "angajament" to "B?", "motiv" to "S?", "accesParola" to "L"),
        "refuz" to mapOf("sid" to "S", "motiv" to "S"),
        "inchide" to mapOf("sid" to "S", "motiv" to "S"),
        "dezvaluire" to mapOf("sid" to "S", "cheie" to "B", "semnatura" to "B"),
        "handshake" to HANDSHAKE,
    )

    private fun rau(ce: String) = EroareProtocol("mesaj-releu-invalid", ce)

    fun parseaza(text: String, canal: CanalReleuV2): MesajReleu {
        // A syntax error and valid JSON that is not an object both report "json".
        val o = (try { JsonJs.parseaza(text) } catch (e: Exception) { throw rau("json") }) as? JsonObject ?: throw rau("json")
        // "t" must be a string; the field checks below skip it.
        val t = JsonJs.sirSauNull(o, "t") ?: throw rau("t")
        val schema = (if (canal == CanalReleuV2.ReleuSpreInstanta) SPRE_INSTANTA else SPRE_RELEU)[t]
            ?: throw rau("tip-necunoscut-$t")
        // Unknown fields fail before missing ones. For example,
        // {"t":"refuz","sid":"a","motiv":"x","x":1} fails as "refuz: camp-necunoscut-x".
        for (c in o.keys) if (c != "t" && c !in schema) throw rau("$t: camp-necunoscut-$c")
        for ((camp, tip) in schema) {
            val e = o[camp]
            // An absent optional field is skipped. A field that is present, even an optional one
            // or an explicit JSON null, must still have its kind.
            if (e == null) { if (tip.endsWith("?")) continue else throw rau("$t: lipseste-$camp") }
            val bun = when (tip.trimEnd('?')) {
                "S" -> JsonJs.sirSauNull(o, camp) != null
                "B" -> JsonJs.sirSauNull(o, camp)?.let { runCatching { Octeti.dinB64u(it) }.isSuccess } == true
                "I" -> JsonJs.intreg(e, 0.0, 2147483647.0) != null
                else -> e is JsonPrimitive && !e.isString && e.booleanOrNull != null
            }
            if (!bun) throw rau("$t: $camp")
        }
        return MesajReleu(t, o)
    }

    /** Sarea și numărul de iterații ale parolei din handshake, sau null dacă nu le are. */
    fun parametriParola(m: MesajReleu): Pair<ByteArray, Int>? {
        val sare = m.sir("parolaSare") ?: return null
        // Stricter than parseaza, which accepts 0: here, fewer than 1 iteration or a missing field
        // means no parameters are returned.
        val iteratii = JsonJs.intreg(m.campuri["parolaIteratii"], 1.0, 2147483647.0) ?: return null
        return Octeti.dinB64u(sare) to iteratii.toInt()
    }

    /**
     * sid is written only when given, matching its optional entry in SPRE_RELEU.
     */
    fun autentificare(cheie: ByteArray, scop: ScopConexiune, sid: String?, semnatura: ByteArray, versiune: String) =
        JsonJs.text(buildJsonObject {
            put("t", "autentificare"); put("cheie", Octeti.b64u(cheie)); put("scop", scop.text)
            if (sid != null) put("sid", sid)
            put("semnatura", Octeti.b64u(semnatura)); put("versiune", versiune)
        })

    fun cerere(cid: String, tinta: String, nume: String, drepturi: DrepturiSesiune, angajament: ByteArray?,
               motiv: String?, accesParola: Boolean) = JsonJs.text(buildJsonObject {
        put("t", "cerere"); put("cid", cid); put("tinta", tinta); put("nume", nume); put("drepturi", drepturi.text)
        if (angajament != null) put("angajament", Octeti.b64u(angajament))
        if (motiv != null) put("motiv", motiv)
        // accesParola is always written, since the schema requires it.
        put("accesParola", accesParola)
    })

    fun refuz(sid: String, motiv: String) = JsonJs.text(buildJsonObject { put("t", "refuz"); put("sid", sid); put("motiv", motiv) })

    fun inchide(sid: String, motiv: String) = JsonJs.text(buildJsonObject { put("t", "inchide"); put("sid", sid); put("motiv", motiv) })

    fun dezvaluire(sid: String, cheie: ByteArray, semnatura: ByteArray) = JsonJs.text(buildJsonObject {
        put("t", "dezvaluire"); put("sid", sid); put("cheie", Octeti.b64u(cheie)); put("semnatura", Octeti.b64u(semnatura))
    })
}
