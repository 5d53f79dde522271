/*
 * Session states split into four non-final and seven final values, so callers can check finala
 * instead of listing every ending.
 */
package ro.jalberix.clearviewer.sesiune

/** [finala]: starea incheie sesiunea. */
enum class StareSesiune(val finala: Boolean) {
    Nepornita(false),
    ConectareReleu(false),
    AsteptareAccept(false),
    Conectata(false),

    Refuzata(true),
    Timeout(true),
    Eroare(true),
    ConexiunePierduta(true),
    ConexiuneNesigura(true),
    Inchisa(true),
    InchisaDeClient(true),
}
