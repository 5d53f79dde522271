/*
 * Groups sid, idA, idB and the tPub and aPub byte arrays into one data value.
 */
package ro.jalberix.clearviewer.protocol

data class ContextCheiV2(val sid: String,
                         val idA: String,
                         val idB: String,
                         val tPub: ByteArray,
                         val aPub: ByteArray)
