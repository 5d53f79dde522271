/*
 * Declares exactly three instance states, with no transitions defined between them.
 */
package ro.jalberix.clearviewer.sesiune

enum class StareInstanta { SeConecteaza, Conectat, Deconectat }
