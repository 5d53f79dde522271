/*
 * Converts protocol messages between raw byte frames and typed objects. decodeaza treats the first
 * byte as a type tag and checks size, direction and field ranges, throwing
 * EroareProtocol("mesaj-invalid", reason) on any mismatch. The codeaza functions build frames with
 * the same layouts and limits. Control frames carry UTF-8 JSON after the tag: valideazaControl
 * accepts a sender-specific set of types with a whitelist of keys, and the control builders
 * produce those objects. monitoare reads a monitor list that has already passed that validation
 * and depends on it.
 */
package ro.jalberix.clearviewer.protocol

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Codecul protocolului: decode valideaza tot ce soseste de la retea.
 */
object Mesaje {
    /**
     * Each binary frame starts with one of these type bytes: decodeaza dispatches on it, and every
     * codeaza function writes it at index 0.
     */
    const val TIP_PLACA: Byte = 0x10
    const val TIP_CURSOR_POZITIE: Byte = 0x11
    const val TIP_CURSOR_FORMA: Byte = 0x12
    const val TIP_MOUSE: Byte = 0x20
    const val TIP_TASTA: Byte = 0x21
    const val TIP_TEXT: Byte = 0x22
    const val TIP_CONFIRMARE: Byte = 0x30
    const val TIP_CONTROL: Byte = 0x01

    const val FORMAT_JPEG = 1
    /**
     * Upper bound in bytes on a whole control frame, including the leading type byte; both
     * decodeaza and codeazaControl enforce it.
     */
    const val CONTROL_MAXIM = 65536
    /**
     * Maximum UTF-8 payload of a text message, not counting the type byte.
     */
    const val TEXT_UNICODE_MAXIM = 4096

    const val CREDITE_IMPLICITE = 2
    const val CREDITE_MAXIME = 8

    /** Antetul unui mesaj placaPixeli / cursorForma. */
    const val ANTET_PLACA = 16
    const val ANTET_CURSOR_FORMA = 10
    /**
     * Flag bits in byte 2 of a tile; decodeaza rejects a tile with any other bit set.
     */
    const val PLACA_SFARSIT_CADRU = 0x01
    const val PLACA_CHEIE = 0x02

    /**
     * Accepted values of motiv in a stop message from any sender other than Solicitant.
     */
    private val MOTIVE_STOP = listOf("utilizator", "tehnician", "inactivitate", "durata-maxima", "revocare", "eroare")
    /**
     * Accepted values of tip in a desktop message.
     */
    private val TIPURI_DESKTOP = listOf("utilizator", "winlogon", "blocat")

    /**
     * Returns a typed message or throws EroareProtocol. Each binary type is allowed in only one
     * direction, and control messages get sender-specific rules, so the result depends on de.
     */
    fun decodeaza(b: ByteArray, de: Expeditor): MesajInterior {
        if (b.isEmpty()) throw rau("gol")
        val deLaTinta = de == Expeditor.Tinta
        when (b[0]) {
            TIP_CONTROL -> {
                // The size is checked before parsing, so oversized JSON is never parsed.
                if (b.size > CONTROL_MAXIM) throw rau("control-prea-mare")
                // Any UTF-8 or JSON failure becomes a protocol error, so callers only ever see
                // EroareProtocol.
                val json = try {
                    JsonJs.parseaza(Octeti.dinUtf8(b, 1))
                } catch (e: Exception) {
                    throw rau("control-json")
                }
                return valideazaControl(json, de)
            }
            TIP_PLACA -> {
                if (!deLaTinta) throw rau("directie")
                // Layout: 0 tag, 1 screen, 2 flags, 3 format, 4-7 frame number, 8-11 x and y,
                // 12-15 width and height, then image data; using <= also rejects a tile with no
                // data bytes.
                if (b.size <= ANTET_PLACA) throw rau("placa")
                val w = Octeti.citesteU16(b, 12)
                val h = Octeti.citesteU16(b, 14)
                if (w == 0 || h == 0) throw rau("placa")
                val flaguri = Octeti.u(b[2])
                // 0xFC masks every bit except the two flags: flags 0x03 pass, while 0x04 throws.
                if (flaguri and 0xFC != 0) throw rau("placa-flaguri")
                return Placa(
                    ecran = Octeti.u(b[1]),
                    sfarsitCadru = flaguri and PLACA_SFARSIT_CADRU != 0,
                    cheie = flaguri and PLACA_CHEIE != 0,
                    format = Octeti.u(b[3]),
                    cadru = Octeti.citesteU32(b, 4),
                    x = Octeti.citesteU16(b, 8),
                    y = Octeti.citesteU16(b, 10),
                    w = w,
                    h = h,
                    date = b.copyOfRange(ANTET_PLACA, b.size),
                )
            }
            TIP_CURSOR_POZITIE -> {
                if (!deLaTinta) throw rau("directie")
                // Exact length 8: 0 tag, 1 screen, 2 visibility (0 or 1), 4-5 and 6-7 signed x and
                // y; byte 3 is not read.
                if (b.size != 8 || Octeti.u(b[2]) > 1) throw rau("cursorPozitie")
                return CursorPozitie(Octeti.u(b[1]), b[2].toInt() == 1, Octeti.citesteI16(b, 4), Octeti.citesteI16(b, 6))
            }
            TIP_CURSOR_FORMA -> {
                if (!deLaTinta) throw rau("directie")
                // The 10-byte header holds two U16 values at offsets 2 and 4 and a U32 at 6; the
                // rest, possibly empty, is copied as the shape data.
                if (b.size < ANTET_CURSOR_FORMA) throw rau("cursorForma")
                return CursorForma(
                    Octeti.citesteU16(b, 2), Octeti.citesteU16(b, 4), Octeti.citesteU32(b, 6),
                    b.copyOfRange(ANTET_CURSOR_FORMA, b.size),
                )
            }
            TIP_MOUSE -> {
                if (deLaTinta) throw rau("directie")
                // Bytes 2 and 3 index ActiuneMouse.entries and ButonMouse.entries, so values above
                // 4 are rejected before indexing; x and y are unsigned, while the wheel delta at
                // offset 8 is signed.
                if (b.size != 10 || Octeti.u(b[2]) > 4 || Octeti.u(b[3]) > 4) throw rau("mouse")
                return Mouse(
                    Octeti.u(b[1]), ActiuneMouse.entries[Octeti.u(b[2])], ButonMouse.entries[Octeti.u(b[3])],
                    Octeti.citesteU16(b, 4), Octeti.citesteU16(b, 6), Octeti.citesteI16(b, 8),
                )
            }
            TIP_TASTA -> {
                if (deLaTinta) throw rau("directie")
                // Byte 1 is 1 for press and 2 for release, and byte 4 is the repeat flag (0 or 1);
                // byte 5 is not read.
                if (b.size != 6 || (b[1].toInt() != 1 && b[1].toInt() != 2) || Octeti.u(b[4]) > 1) throw rau("tasta")
                val sc = Octeti.citesteU16(b, 2)
                val hi = sc shr 8
                // The scancode must be non-zero with a high byte of 0x00 or 0xE0: 0x001E and
                // 0xE048 pass, while 0x0148 throws. codeazaTasta applies the same rule.
                if (sc == 0 || (hi != 0x00 && hi != 0xE0)) throw rau("tasta")
                return Tasta(b[1].toInt() == 1, sc, b[4].toInt() == 1)
            }
            TIP_TEXT -> {
                if (deLaTinta) throw rau("directie")
                // Allows 1 to 4096 payload bytes after the tag, the same range codeazaText
                // enforces.
                if (b.size < 2 || b.size > 1 + TEXT_UNICODE_MAXIM) throw rau("text")
                return TextUnicode(Octeti.dinUtf8(b, 1))
            }
            TIP_CONFIRMARE -> {
                if (deLaTinta) throw rau("directie")
                if (b.size != 8) throw rau("confirmare")
                // The frame number is read from offset 4 and the delay from offset 2; byte 1 is
                // not read.
                return Confirmare(Octeti.citesteU32(b, 4), Octeti.citesteU16(b, 2))
            }
            else -> throw rau("tip-necunoscut-${Octeti.u(b[0])}")
        }
    }

    private fun rau(ce: String) = EroareProtocol("mesaj-invalid", ce)

    /**
     * Rejects any key outside the allowed list; keys that are allowed but missing are caught by
     * the per-field checks that follow.
     */
    private fun doarCampuri(o: JsonObject, vararg permise: String) {
        for (c in o.keys) if (c !in permise) throw rau("camp-necunoscut-$c")
    }

    /**
     * True only when JsonJs.intreg returns a value for the field within [min, max].
     */
    private fun intreg(o: JsonObject, camp: String, min: Double, max: Double) =
        JsonJs.intreg(o[camp], min, max) != null

    /**
     * Accepts only a JSON string, not a number or boolean, whose length in UTF-16 chars lies in
     * [min, max].
     */
    private fun sir(e: JsonElement?, min: Int, max: Int): Boolean {
        val p = e as? JsonPrimitive ?: return false
        return p.isString && p.content.length in min..max
    }

    /**
     * ping, pong and clipboard are accepted from either sender. Every other type has separate
     * rules for Solicitant and for any other sender, and an unknown or missing t throws.
     */
    fun valideazaControl(json: JsonElement, de: Expeditor): MesajControl {
        val o = json as? JsonObject ?: throw rau("control")
        val t = JsonJs.sirSauNull(o, "t")
        when (t) {
            "ping", "pong" -> {
                doarCampuri(o, "t", "id", "la")
                // id may reach 2^31, and la may reach 2^53 - 1, the largest integer a double holds
                // exactly.
                if (!intreg(o, "id", 0.0, 2147483648.0) || !intreg(o, "la", 0.0, 9007199254740991.0)) throw rau(t)
            }
            "clipboard" -> {
                doarCampuri(o, "t", "text")
                if (!sir(o["text"], 0, 60000)) throw rau("clipboard")
            }
            else -> if (de == Expeditor.Solicitant) when (t) {
                "salut" -> {
                    doarCampuri(o, "t", "versiune", "aplicatie", "parola")
                    if (!intreg(o, "versiune", 1.0, 255.0) || !sir(o["aplicatie"], 1, 100)) throw rau("salut")
                    // parola is optional, but when present it must pass eDovadaParola.
                    if (o.containsKey("parola") && !eDovadaParola(JsonJs.sirSauNull(o, "parola")))
                        throw rau("salut")
                }
                "calitate" -> {
                    doarCampuri(o, "t", "jpeg", "fpsMaxim")
                    if (!intreg(o, "jpeg", 10.0, 95.0) || !intreg(o, "fpsMaxim", 1.0, 60.0)) throw rau("calitate")
                }
                "credite" -> {
                    doarCampuri(o, "t", "n")
                    if (!intreg(o, "n", 1.0, 8.0)) throw rau("credite")
                }
                "monitor" -> {
                    doarCampuri(o, "t", "ecran")
                    if (!intreg(o, "ecran", 0.0, 255.0)) throw rau("monitor")
                }
                "reimprospatare" -> doarCampuri(o, "t")
                "ctrlAltDel" -> doarCampuri(o, "t")
                "inchide" -> {
                    doarCampuri(o, "t", "motiv")
                    // The solicitant may close only with motiv tehnician.
                    if (JsonJs.sirSauNull(o, "motiv") != "tehnician") throw rau("inchide")
                }
                else -> throw rau("control-necunoscut-$t")
            } else when (t) {
                "salut" -> {
                    doarCampuri(o, "t", "versiune", "versiuneAgent", "utilizatorWindows", "drepturi")
                    if (!intreg(o, "versiune", 1.0, 255.0) || !sir(o["versiuneAgent"], 1, 32)
                        || !sir(o["utilizatorWindows"], 0, 256)
                    ) throw rau("salut")
                    // drepturi must be text that DrepturiSesiune.din recognises; a null result is
                    // treated as invalid.
                    if (DrepturiSesiune.din(JsonJs.sirSauNull(o, "drepturi")) == null) throw rau("salut")
                }
                "monitoare" -> {
                    doarCampuri(o, "t", "lista", "activ")
                    val lista = o["lista"] as? JsonArray ?: throw rau("monitoare")
                    // Allows 1 to 16 monitors; activ is only range-checked and is not matched
                    // against the screen numbers in lista.
                    if (lista.size !in 1..16 || !intreg(o, "activ", 0.0, 255.0)) throw rau("monitoare")
                    for (m in lista) {
                        val mo = m as? JsonObject ?: throw rau("monitoare")
                        doarCampuri(mo, "ecran", "x", "y", "w", "h", "principal", "scala", "nume")
                        if (!intreg(mo, "ecran", 0.0, 255.0) || !intreg(mo, "x", -65535.0, 65535.0)
                            || !intreg(mo, "y", -65535.0, 65535.0)
                        ) throw rau("monitoare")
                        if (!intreg(mo, "w", 1.0, 65535.0) || !intreg(mo, "h", 1.0, 65535.0)) throw rau("monitoare")
                        val principal = mo["principal"] as? JsonPrimitive
                        // principal must be a real JSON boolean: the isString test rejects the
                        // string "true", which booleanOrNull would otherwise accept.
                        if (principal == null || principal.isString || principal.booleanOrNull == null) throw rau("monitoare")
                        val sc = JsonJs.numar(mo["scala"])
                        // scala may be any number from 0.5 to 5 inclusive, fractions allowed.
                        if (sc == null || sc < 0.5 || sc > 5) throw rau("monitoare")
                        if (mo.containsKey("nume") && !sir(mo["nume"], 0, 100)) throw rau("monitoare")
                    }
                }
                "desktop" -> {
                    doarCampuri(o, "t", "tip")
                    if (JsonJs.sirSauNull(o, "tip") !in TIPURI_DESKTOP) throw rau("desktop")
                }
                "drepturi" -> {
                    doarCampuri(o, "t", "drepturi")
                    if (DrepturiSesiune.din(JsonJs.sirSauNull(o, "drepturi")) == null) throw rau("drepturi")
                }
                "stop" -> {
                    doarCampuri(o, "t", "motiv")
                    if (JsonJs.sirSauNull(o, "motiv") !in MOTIVE_STOP) throw rau("stop")
                }
                "eroare" -> {
                    doarCampuri(o, "t", "cod", "mesaj")
                    if (!sir(o["cod"], 1, 64) || (o.containsKey("mesaj") && !sir(o["mesaj"], 0, 500))) throw rau("eroare")
                }
                else -> throw rau("control-necunoscut-$t")
            }
        }
        // t is non-null here, because a null t falls through to an else branch that throws.
        return MesajControl(t!!, o)
    }

    /** Lista de monitoare a unui mesaj control/monitoare deja validat. */
    fun monitoare(c: MesajControl) = (c.campuri["lista"] as JsonArray).map { m ->
        val mo = m as JsonObject
        // Assumes c passed valideazaControl as a monitoare message, otherwise the casts and !!
        // throw. The same ranges are repeated so JsonJs.intreg returns non-null, and nume stays
        // null when absent.
        InfoMonitor(
            ecran = JsonJs.intreg(mo["ecran"], 0.0, 255.0)!!.toInt(),
            x = JsonJs.intreg(mo["x"], -65535.0, 65535.0)!!.toInt(),
            y = JsonJs.intreg(mo["y"], -65535.0, 65535.0)!!.toInt(),
            w = JsonJs.intreg(mo["w"], 1.0, 65535.0)!!.toInt(),
            h = JsonJs.intreg(mo["h"], 1.0, 65535.0)!!.toInt(),
            principal = (mo["principal"] as JsonPrimitive).booleanOrNull == true,
            scala = JsonJs.numar(mo["scala"])!!,
            nume = JsonJs.sirSauNull(mo, "nume"),
        )
    }

    /**
     * True for exactly 43 characters from the URL-safe base64 alphabet; padding '=' and the
     * standard '+' and '/' fail.
     */
    fun eDovadaParola(s: String?) = s != null && s.length == 43 &&
        s.all { (it in 'A'..'Z') || (it in 'a'..'z') || (it in '0'..'9') || it == '-' || it == '_' }

    // --- codare ------------------------------------------------------------

    fun codeazaControl(o: JsonObject): ByteArray {
        // The limit counts the tag byte, matching the check in decodeaza.
        val r = byteArrayOf(TIP_CONTROL) + Octeti.utf8(o.toString())
        if (r.size > CONTROL_MAXIM) throw rau("control-prea-mare")
        return r
    }

    /**
     * t is put first, then the caller's fields.
     */
    private fun control(t: String, corp: JsonObjectBuilder.() -> Unit = {}): ByteArray =
        codeazaControl(buildJsonObject { put("t", t); corp() })

    fun codeazaPlaca(p: Placa): ByteArray {
        if (!incape(p.ecran, 255) || !incape(p.format, 255) || !incape(p.x, 65535) || !incape(p.y, 65535)
            || !incape(p.w, 65535) || !incape(p.h, 65535)
        ) throw rau("placa")
        // incape allows zero, so an empty width or height is rejected separately, as decodeaza
        // also does.
        if (p.w == 0 || p.h == 0) throw rau("placa")
        // An empty payload would give a 16-byte frame, which decodeaza refuses.
        if (p.date.isEmpty()) throw rau("placa-goala")
        val r = ByteArray(ANTET_PLACA + p.date.size)
        r[0] = TIP_PLACA
        r[1] = p.ecran.toByte()
        // With both end of frame and keyframe set, the flags byte is 0x01 or 0x02, which is 0x03.
        r[2] = ((if (p.sfarsitCadru) PLACA_SFARSIT_CADRU else 0) or (if (p.cheie) PLACA_CHEIE else 0)).toByte()
        r[3] = p.format.toByte()
        Octeti.scrieU32(r, 4, p.cadru)
        Octeti.scrieU16(r, 8, p.x)
        Octeti.scrieU16(r, 10, p.y)
        Octeti.scrieU16(r, 12, p.w)
        Octeti.scrieU16(r, 14, p.h)
        p.date.copyInto(r, ANTET_PLACA)
        return r
    }

    fun codeazaCursorPozitie(c: CursorPozitie): ByteArray {
        // x and y are signed 16-bit values, so they are bounded by magnitude 32767 instead of by
        // incape.
        if (!incape(c.ecran, 255) || kotlin.math.abs(c.x) > 32767 || kotlin.math.abs(c.y) > 32767) throw rau("cursorPozitie")
        val r = ByteArray(8)
        r[0] = TIP_CURSOR_POZITIE
        r[1] = c.ecran.toByte()
        r[2] = (if (c.vizibil) 1 else 0).toByte()
        Octeti.scrieI16(r, 4, c.x)
        Octeti.scrieI16(r, 6, c.y)
        return r
    }

    fun codeazaMouse(m: Mouse): ByteArray {
        if (!incape(m.ecran, 255) || !incape(m.x, 65535) || !incape(m.y, 65535) || kotlin.math.abs(m.delta) > 32767) throw rau("mouse")
        val r = ByteArray(10)
        r[0] = TIP_MOUSE
        r[1] = m.ecran.toByte()
        // The enum codes go into bytes 2 and 3, which decodeaza turns back into entries by index.
        r[2] = m.actiune.cod.toByte()
        r[3] = m.buton.cod.toByte()
        Octeti.scrieU16(r, 4, m.x)
        Octeti.scrieU16(r, 6, m.y)
        Octeti.scrieI16(r, 8, m.delta)
        return r
    }

    fun codeazaTasta(t: Tasta): ByteArray {
        if (!incape(t.scancode, 65535) || t.scancode == 0) throw rau("tasta")
        val hi = t.scancode shr 8
        if (hi != 0x00 && hi != 0xE0) throw rau("tasta")
        val r = ByteArray(6)
        r[0] = TIP_TASTA
        // 1 means press and 2 means release, as decodeaza expects.
        r[1] = if (t.apasata) 0x01 else 0x02
        Octeti.scrieU16(r, 2, t.scancode)
        r[4] = (if (t.repetare) 1 else 0).toByte()
        return r
    }

    fun codeazaText(text: String): ByteArray {
        val octeti = Octeti.utf8(text)
        // The limit is on UTF-8 bytes, not chars: 4096 one-byte chars fit, but 2000 three-byte
        // chars (6000 bytes) do not.
        if (octeti.isEmpty() || octeti.size > TEXT_UNICODE_MAXIM) throw rau("text")
        return byteArrayOf(TIP_TEXT) + octeti
    }

    fun codeazaConfirmare(c: Confirmare): ByteArray {
        val r = ByteArray(8)
        r[0] = TIP_CONFIRMARE
        // The delay is clamped to U16: 70000 is sent as 65535, and -5 as 0.
        Octeti.scrieU16(r, 2, c.intarziereMs.coerceIn(0, 0xFFFF))
        Octeti.scrieU32(r, 4, c.cadru)
        return r
    }

    // --- control: constructori -------------------------------------------

    fun controlSalutSolicitant(aplicatie: String, dovadaParola: ByteArray? = null) = control("salut") {
        put("versiune", 1); put("aplicatie", aplicatie)
        // The proof must have the handshake length, otherwise require throws
        // IllegalArgumentException; it is sent as base64url text, which the receiver checks with
        // eDovadaParola.
        if (dovadaParola != null) { require(dovadaParola.size == HandshakeV2.LUNGIME_DOVADA_PAROLA); put("parola", Octeti.b64u(dovadaParola)) }
    }

    fun controlCalitate(jpeg: Int, fpsMaxim: Int) = control("calitate") { put("jpeg", jpeg); put("fpsMaxim", fpsMaxim) }
    fun controlCredite(n: Int) = control("credite") { put("n", n) }
    fun controlMonitor(ecran: Int) = control("monitor") { put("ecran", ecran) }
    fun controlReimprospatare() = control("reimprospatare")
    fun controlCtrlAltDel() = control("ctrlAltDel")
    fun controlClipboard(text: String) = control("clipboard") { put("text", text) }
    fun controlPing(id: Long, la: Long) = control("ping") { put("id", id); put("la", la) }
    fun controlPong(id: Long, la: Long) = control("pong") { put("id", id); put("la", la) }
    fun controlInchideSolicitant() = control("inchide") { put("motiv", "tehnician") }

    fun controlSalutTinta(versiuneAplicatie: String, utilizator: String, drepturi: DrepturiSesiune) = control("salut") {
        put("versiune", 1); put("versiuneAgent", versiuneAplicatie)
        put("utilizatorWindows", utilizator); put("drepturi", drepturi.text)
    }

    fun controlMonitoare(lista: List<InfoMonitor>, activ: Int) = control("monitoare") {
        put("lista", JsonArray(lista.map { l -> buildJsonObject {
            put("ecran", l.ecran); put("x", l.x); put("y", l.y); put("w", l.w); put("h", l.h)
            put("principal", l.principal)
            // scala rotunjita la 4 zecimale; valorile intregi se scriu fara zecimale
            val scala = Math.round(l.scala * 10000) / 10000.0
            // For example, 1.333333 becomes 1.3333, 1.5 stays 1.5, and 2.0 is written as 2.
            put("scala", if (scala == kotlin.math.floor(scala)) scala.toLong() else scala)
            // Names are cut to 100 chars, the limit valideazaControl applies on receipt.
            if (l.nume != null) put("nume", l.nume.take(100))
        } }))
        put("activ", activ)
    }

    fun controlStop(motiv: String) = control("stop") { put("motiv", motiv) }
    fun controlDrepturi(d: DrepturiSesiune) = control("drepturi") { put("drepturi", d.text) }
    fun controlEroare(cod: String, mesaj: String? = null) = control("eroare") {
        put("cod", cod)
        // Messages are cut to 500 chars, the same limit the receiver checks.
        if (mesaj != null) put("mesaj", mesaj.take(500))
    }

    /**
     * True when v as a Long lies in 0..max, so negatives fail: incape(-1, 255) is false and
     * incape(255, 255) is true.
     */
    private fun incape(v: Number, max: Number) = v.toLong() in 0L..max.toLong()
}
