package com.altatix.workspace.tool

import tools.jackson.databind.JsonNode

/** The text argument [name] of a tool call, trimmed; null when it is missing, null or blank. */
internal fun text(args: JsonNode, name: String): String? =
    args.get(name)?.takeIf { !it.isNull }?.asString()?.trim()?.ifBlank { null }

/** The text arguments [name] of a tool call: an array of them, or one text split at commas. */
internal fun texts(args: JsonNode, name: String): List<String> {
    val value = args.get(name) ?: return emptyList()
    val all = if (value.isArray) value.values().map { it.asString() } else value.asString().split(',')
    return all.map { it.trim() }.filter { it.isNotEmpty() && it != "null" }
}
