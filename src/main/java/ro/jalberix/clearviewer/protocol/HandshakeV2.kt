package ro.jalberix.clearviewer.protocol

import java.security.PrivateKey

// Handshake crypto v2: angajament, transcripturi semnate, derivarea cheilor de
// canal prin HKDF-SHA256 (`Hkdf`) si codul de verificare din secretul ECDH.
object HandshakeV2 {
    /** Lungimea angajamentului (SHA-256), in octeti. */
    const val LUNGIME_ANGAJAMENT = 32

    /** Lungimea dovezii de parola, in octeti. */
    const val LUNGIME_DOVADA_PAROLA = 32

    /** Eticheta pentru info-ul HKDF al cheilor de canal. */
    const val ETICHETA_HKDF: String = "clearviewer v2"

    /** Eticheta pentru info-ul HKDF al codului de verificare. */
    const val ETICHETA_COD: String = "clearviewer v2 cod-verificare"

    /** Eticheta transcriptului semnat de tinta. */
    const val ETICHETA_EFEMER_TINTA: String = "clearviewer v2 efemer-tinta"

    /** Eticheta transcriptului semnat de solicitant. */
    const val ETICHETA_EFEMER_SOLICITANT: String = "clearviewer v2 efemer-solicitant"

    /**
     * Each use has its own label, so a hash or signature made for one context does not match
     * another.
     */
    const val ETICHETA_ANGAJAMENT: String = "clearviewer v2 angajament"

    /** Directia canalului: 1 = tinta->solicitant, 2 = solicitant->tinta. */
    fun etichetaDirectie(d: Int): String = when (d) {
        Cadre.DIRECTIE_TINTA_SPRE_SOLICITANT -> "tinta->solicitant"
        Cadre.DIRECTIE_SOLICITANT_SPRE_TINTA -> "solicitant->tinta"
        else -> throw EroareProtocol("directie-invalida")
    }

    // Cheie publica EC necomprimata: 65 octeti, prefix 0x04.
    private fun cheie(c: ByteArray?, nume: String) {
        // Only the 65-byte uncompressed form with prefix 0x04 is accepted; null and other lengths
        // are rejected.
        if (c == null || c.size != Chei.LUNGIME_CHEIE_PUBLICA || c[0] != 0x04.toByte()) {
            throw EroareProtocol("cheie-invalida", mesaj = nume)
        }
    }

    private fun idPrezent(id: String?, nume: String) {
        // Ids must be 1 to 64 characters; null and empty are rejected.
        if (id == null || id.isEmpty() || id.length > 64) {
            throw EroareProtocol("camp-invalid", mesaj = nume)
        }
    }

    /** Angajamentul asupra cheii efemere a tintei: SHA-256 peste campurile etichetate. */
    fun angajament(tPub: ByteArray): ByteArray {
        cheie(tPub, "T_pub")
        return Octeti.sha256(Octeti.campuriLp(ETICHETA_ANGAJAMENT, tPub))
    }

    /** Verifica angajamentul primit fata de `tPub`, cu comparatie in timp constant.
     * Orice esec, inclusiv cheie invalida, se raporteaza sub acelasi cod. */
    fun verificaAngajament(tPub: ByteArray, angajament: ByteArray?) {
        if (angajament == null || angajament.size != LUNGIME_ANGAJAMENT) {
            throw EroareProtocol("angajament")
        }
        // A malformed tPub is also reported as "angajament", so callers cannot tell a bad key from
        // a bad commitment.
        val refacut: ByteArray = try {
            angajament(tPub)
        } catch (_: EroareProtocol) {
            throw EroareProtocol("angajament")
        }
        // The comparison takes constant time, so the mismatch position does not affect timing.
        if (!Octeti.egaleTimpConstant(refacut, angajament)) {
            throw EroareProtocol("angajament")
        }
    }

    /** Transcriptul semnat de tinta: sid, idA, idB, IA, angajament, A_pub. */
    fun transcriptTinta(
        sid: String,
        idA: String,
        idB: String,
        ia: ByteArray,
        angajament: ByteArray,
        aPub: ByteArray,
    ): ByteArray {
        Octeti.verificaId(sid, "sid")
        idPrezent(idA, "idA")
        idPrezent(idB, "idB")
        cheie(ia, "IA")
        // A wrong commitment length is reported here as "camp-invalid", not "angajament".
        if (angajament.size != LUNGIME_ANGAJAMENT) throw EroareProtocol("camp-invalid", mesaj = "angajament")
        cheie(aPub, "A_pub")
        return Octeti.campuriLp(ETICHETA_EFEMER_TINTA, sid, idA, idB, ia, angajament, aPub)
    }

    /** Transcriptul semnat de solicitant: sid, idA, idB, IB, A_pub, T_pub. */
    fun transcriptSolicitant(
        sid: String,
        idA: String,
        idB: String,
        ib: ByteArray,
        aPub: ByteArray,
        tPub: ByteArray,
    ): ByteArray {
        Octeti.verificaId(sid, "sid")
        idPrezent(idA, "idA")
        idPrezent(idB, "idB")
        cheie(ib, "IB")
        cheie(aPub, "A_pub")
        cheie(tPub, "T_pub")
        return Octeti.campuriLp(ETICHETA_EFEMER_SOLICITANT, sid, idA, idB, ib, aPub, tPub)
    }

    /** Semnatura tintei peste transcriptul ei, cu cheia de identitate `b`. */
    fun semneazaTinta(
        sid: String, idA: String, idB: String,
        ia: ByteArray, angajament: ByteArray, aPub: ByteArray, b: CheieIdentitate,
    ): ByteArray = b.semneaza(transcriptTinta(sid, idA, idB, ia, angajament, aPub))

    /** Semnatura solicitantului peste transcriptul lui, cu cheia de identitate `a`. */
    fun semneazaSolicitant(
        sid: String, idA: String, idB: String,
        ib: ByteArray, aPub: ByteArray, tPub: ByteArray, a: CheieIdentitate,
    ): ByteArray = a.semneaza(transcriptSolicitant(sid, idA, idB, ib, aPub, tPub))

    /** Verifica semnatura tintei cu cheia publica de identitate `ib`;
     * esecul se raporteaza ca "handshake-semnatura". */
    fun verificaTinta(
        sid: String, idA: String, idB: String,
        ia: ByteArray, angajament: ByteArray, aPub: ByteArray,
        ib: ByteArray, semnatura: ByteArray,
    ) {
        // The transcript is rebuilt from the given fields, so any changed field makes verification
        // fail.
        if (!verificaCu(ib, semnatura) {
                transcriptTinta(sid, idA, idB, ia, angajament, aPub)
            }
        ) {
            throw EroareProtocol("handshake-semnatura")
        }
    }

    /** Verifica semnatura solicitantului cu cheia publica de identitate `ia`;
     * esecul se raporteaza ca "handshake-semnatura". */
    fun verificaSolicitant(
        sid: String, idA: String, idB: String,
        ib: ByteArray, aPub: ByteArray, tPub: ByteArray,
        ia: ByteArray, semnatura: ByteArray,
    ) {
        if (!verificaCu(ia, semnatura) {
                transcriptSolicitant(sid, idA, idB, ib, aPub, tPub)
            }
        ) {
            throw EroareProtocol("handshake-semnatura")
        }
    }

    /** Cheie publica sau transcript invalid -> false, fara alt cod de eroare. */
    private fun verificaCu(
        cheiePublica: ByteArray,
        semnatura: ByteArray,
        transcript: () -> ByteArray,
    ): Boolean {
        // Only an EroareProtocol from key parsing or transcript building becomes false; other
        // exceptions propagate.
        val date = try {
            Chei.publicaDinRaw(cheiePublica)
            transcript()
        } catch (_: EroareProtocol) {
            return false
        }
        return Chei.verificaSemnatura(cheiePublica, semnatura, date)
    }

    private fun verificaContext(c: ContextCheiV2) {
        Octeti.verificaId(c.sid, "sid")
        idPrezent(c.idA, "idA")
        idPrezent(c.idB, "idB")
        cheie(c.tPub, "T_pub")
        cheie(c.aPub, "A_pub")
    }

    /** Salt-ul HKDF: sid-ul verificat, in UTF-8. */
    fun saltHkdf(sid: String): ByteArray {
        // The salt is the sid's UTF-8 bytes, so a different sid gives different keys from the same
        // z.
        return Octeti.utf8(Octeti.verificaId(sid, "sid"))
    }

    /** Info-ul HKDF pentru cheia de canal a unei directii. */
    fun infoHkdf(c: ContextCheiV2, directie: Int): ByteArray {
        verificaContext(c)
        return Octeti.campuriLp(ETICHETA_HKDF, c.sid, c.tPub, c.aPub, c.idA, c.idB, etichetaDirectie(directie))
    }

    /** Info-ul HKDF pentru codul de verificare. */
    fun infoCod(c: ContextCheiV2): ByteArray {
        verificaContext(c)
        return Octeti.campuriLp(ETICHETA_COD, c.sid, c.tPub, c.aPub, c.idA, c.idB)
    }

    /** Cheile brute de canal: KV1 pentru directia 1 (tinta->solicitant),
     * KV2 pentru directia 2 (solicitant->tinta), cate 32 de octeti. */
    fun derivaCheiBrute(z: ByteArray, c: ContextCheiV2): Pair<ByteArray, ByteArray> {
        // Both directions share one salt; only the direction label in info differs, so KV1 and KV2
        // come out different.
        val salt = saltHkdf(c.sid)
        val kv1 = Hkdf.deriva(z, salt, infoHkdf(c, Cadre.DIRECTIE_TINTA_SPRE_SOLICITANT), 32)
        val kv2 = Hkdf.deriva(z, salt, infoHkdf(c, Cadre.DIRECTIE_SOLICITANT_SPRE_TINTA), 32)
        return kv1 to kv2
    }

    /** 4 octeti HKDF din care se calculeaza codul de verificare. */
    fun okmCod(z: ByteArray, c: ContextCheiV2): ByteArray =
        Hkdf.deriva(z, saltHkdf(c.sid), infoCod(c), 4)

    /** Codul de verificare: u32 din okmCod modulo 1 000 000, ca 6 cifre cu zerouri in fata. */
    fun codVerificare(z: ByteArray, c: ContextCheiV2): String {
        // For example, a u32 of 4000123456 gives 123456 and "123456"; a value of 5 becomes
        // "000005".
        val cod = Octeti.citesteU32(okmCod(z, c), 0) % 1_000_000L
        return cod.toString().padStart(6, '0')
    }

    /** Un cod de 6 cifre devine „123 456"; altceva se intoarce neschimbat, iar null ca "". */
    fun formateazaCod(cod: String?): String {
        if (cod != null && cod.length == 6 && cod.all { it in '0'..'9' }) {
            return cod.substring(0, 3) + " " + cod.substring(3)
        }
        return cod ?: ""
    }

    /** Deschide canalele sesiunii din secretul ECDH: tinta trimite pe KV1 si primeste pe KV2,
     * solicitantul invers. Intoarce canalele si codul de verificare; cheile brute se sterg. */
    fun deschideCanale(
        privataEcdh: PrivateKey,
        c: ContextCheiV2,
        solicitant: Boolean,
    ): Pair<CanaleSesiune, String> {
        verificaContext(c)
        // The solicitant computes ECDH against A_pub, the target against T_pub.
        val peerPub = if (solicitant) c.aPub else c.tPub
        val z = Chei.secretEcdh(privataEcdh, peerPub)
        try {
            val (kv1, kv2) = derivaCheiBrute(z, c)
            val sas = codVerificare(z, c)
            val canale = if (solicitant) {
                // Directions cross: the solicitant sends on KV2 and receives on KV1, so each
                // side's sending key is the other's receiving key.
                CanaleSesiune(CanalTrimitere(kv2, Cadre.DIRECTIE_SOLICITANT_SPRE_TINTA),
                    CanalPrimire(kv1, Cadre.DIRECTIE_TINTA_SPRE_SOLICITANT))
            } else {
                CanaleSesiune(CanalTrimitere(kv1, Cadre.DIRECTIE_TINTA_SPRE_SOLICITANT),
                    CanalPrimire(kv2, Cadre.DIRECTIE_SOLICITANT_SPRE_TINTA))
            }
            // The raw keys are zeroed only after both channel objects have been built.
            kv1.fill(0); kv2.fill(0)
            return canale to sas
        } finally {
            // z is wiped even when derivation or channel setup throws.
            z.fill(0)
        }
    }
}
