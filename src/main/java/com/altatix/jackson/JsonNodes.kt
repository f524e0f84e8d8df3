package com.altatix.jackson

import tools.jackson.databind.JsonNode

/** Each element of an array node through [transform], in order; an empty list for anything that is not an array. */
fun <T> JsonNode.mapElements(transform: (JsonNode) -> T): List<T> =
    if (isArray) values().map(transform) else emptyList()
