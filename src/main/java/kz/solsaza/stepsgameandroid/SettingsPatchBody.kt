/*
 * Turns an untyped field map into a JSON object holding only the keys that are present, with null
 * values written as JSON null.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class SettingsPatchBody(
    val fields: Map<String, Any?>
) {
    fun toJsonObject(): JsonObject {
        return JsonObject(
            fields.mapValues { (_, value) ->
                when (value) {
                    // Only Boolean and Number values keep their JSON type; anything else becomes
                    // its toString text, so listOf(1, 2) is sent as the string "[1, 2]".
                    null -> JsonNull
                    is Boolean -> JsonPrimitive(value)
                    is Number -> JsonPrimitive(value)
                    else -> JsonPrimitive(value.toString())
                }
            }
        )
    }
}
