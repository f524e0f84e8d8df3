package com.altatix.chatagent

import tools.jackson.databind.JsonNode

/**
 * The integer argument [name] of a tool call, written as a number or as text (`"2"`); null when
 * it is missing or not an integer.
 */
fun int(args: JsonNode, name: String): Int? {
    val value = args.get(name) ?: return null
    return when {
        // Numbers outside the Int range, and fractions such as 2.0, give null rather than
        // overflow.
        value.isIntegralNumber && value.canConvertToInt() -> value.intValue()
        // Text is trimmed first, so " 2 " gives 2 and "2.5" gives null.
        value.isString -> value.stringValue().trim().toIntOrNull()
        else -> null
    }
}
