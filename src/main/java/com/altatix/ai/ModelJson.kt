package com.altatix.ai

import com.altatix.client.Json
import tools.jackson.databind.JsonNode

/**
 * Digs JSON out of a model's free-text reply: the object may come after prose or inside a
 * ```json fence, and a reply that was cut off still yields what it has.
 */
object ModelJson {
    /**
     * The text of the first JSON object in [reply] that reads; the first balanced one when none
     * reads; from the first `{` to the end when the reply was cut off inside it. Null with no `{`.
     */
    fun objectIn(reply: String): String? {
        var from = reply.indexOf('{')
        var first: String? = null
        while (from >= 0) {
            val end = closing(reply, from) ?: return first ?: reply.substring(from)
            val slice = reply.substring(from, end + 1)
            if (runCatching { Json.mapper.readTree(slice).isObject }.getOrDefault(false)) return slice
            if (first == null) first = slice
            from = reply.indexOf('{', end + 1)
        }
        return first
    }

    /** The JSON object in [reply], or null when the reply holds none that reads. */
    fun read(reply: String): JsonNode? =
        objectIn(reply)?.let { runCatching { Json.mapper.readTree(it) }.getOrNull() }?.takeIf { it.isObject }

    /** The elements of the array [field] of [node]; empty when it is missing or not an array. */
    fun array(node: JsonNode, field: String): List<JsonNode> =
        node.get(field)?.takeIf { it.isArray }?.toList() ?: emptyList()

    /** The text of [field] of [node] (a number or a boolean as written); null when it has none. */
    fun string(node: JsonNode, field: String): String? {
        val value = node.get(field) ?: return null
        return when {
            value.isString -> value.stringValue()
            value.isNumber || value.isBoolean -> value.asString()
            else -> null
        }
    }

    /** The strings of the array [field] of [node]; other elements are left out. */
    fun strings(node: JsonNode, field: String): List<String> =
        array(node, field).filter { it.isString }.map { it.stringValue() }

    /** The index of the `}` that closes the object opening at [from], or null when it never closes. */
    private fun closing(text: String, from: Int): Int? {
        var depth = 0
        var inString = false
        var escaped = false
        for (i in from until text.length) {
            val c = text[i]
            when {
                escaped -> escaped = false
                inString && c == '\\' -> escaped = true
                c == '"' -> inString = !inString
                inString -> {}
                c == '{' -> depth++
                c == '}' -> if (--depth == 0) return i
            }
        }
        return null
    }
}
