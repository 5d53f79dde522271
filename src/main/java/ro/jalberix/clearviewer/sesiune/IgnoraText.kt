/*
 * Private text handler that discards its input and always returns null.
 */
package ro.jalberix.clearviewer.sesiune

private val IgnoraText: (String) -> Nothing? = { null }
