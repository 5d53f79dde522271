/*
 * Wraps a strict kotlinx Json parser with helpers that read strings and numbers from JSON values.
 * Each helper returns null rather than throwing when a field is missing, has the wrong type, is
 * non-finite, is fractional, or is outside its bounds.
 */
package ro.jalberix.clearviewer.protocol

import kotlin.math.floor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Mici utilitare pe JSON cu semantică de validare: un câmp lipsă sau de alt tip
 * dă null, nu aruncă. Parsarea este strictă.
 */
object JsonJs {
    private val json = Json { isLenient = false }

    fun parseaza(text: String): JsonElement = json.parseToJsonElement(text)

    fun sirSauNull(o: JsonObject, camp: String): String? {
        val e = o[camp] ?: return null
        if (e !is JsonPrimitive || !e.isString) return null
        return e.content
    }

    fun numar(e: JsonElement?): Double? {
        // Quoted numbers are rejected, so "5" yields null while 5 yields 5.0.
        if (e !is JsonPrimitive || e.isString) return null
        val d = e.content.toDoubleOrNull() ?: return null
        if (d.isInfinite() || d.isNaN()) return null
        return d
    }

    fun intreg(e: JsonElement?, min: Double, max: Double): Long? {
        val d = numar(e) ?: return null
        // 2.5 fails because floor gives 2.0; 3.0 passes and converts to 3.
        if (floor(d) != d) return null
        if (d < min || d > max) return null
        return d.toLong()
    }

    fun sir(o: JsonObject, camp: String, min: Int, max: Int): String? {
        val s = sirSauNull(o, camp) ?: return null
        // Length bounds are inclusive at both ends.
        return if (s.length < min || s.length > max) null else s
    }

    fun text(o: JsonObject): String = o.toString()
}
