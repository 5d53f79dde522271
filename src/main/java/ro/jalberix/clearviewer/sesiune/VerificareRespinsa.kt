/*
 * Private suspending check that ignores all three strings and returns false.
 */
package ro.jalberix.clearviewer.sesiune

private val VerificareRespinsa: suspend (String, String, String) -> Boolean = { _, _, _ -> false }
