package com.altatix.client

import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.kotlinModule

/** The one JSON mapper of the client wire types: Kotlin classes bound by their constructors, unknown fields ignored. */
object Json {
    /** The shared, immutable mapper. */
    val mapper: JsonMapper = JsonMapper.builder().addModule(kotlinModule()).build()

    /** [value] as a JSON string. */
    fun write(value: Any?): String = mapper.writeValueAsString(value)
}
