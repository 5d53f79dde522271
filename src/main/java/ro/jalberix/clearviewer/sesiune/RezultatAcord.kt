package ro.jalberix.clearviewer.sesiune

/**
 * Rezultatul din [CerereSolicitant.asteaptaAcord]: dacă cererea a fost acceptată și motivul.
 */
class RezultatAcord(val acceptat: Boolean, val motiv: String)
