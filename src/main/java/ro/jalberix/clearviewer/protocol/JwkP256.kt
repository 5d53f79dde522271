package ro.jalberix.clearviewer.protocol

/** JWK EC P-256: coordonatele x, y și, opțional, componenta privată d. */
data class JwkP256(
    val x: String,
    val y: String,
    val d: String? = null,
)
