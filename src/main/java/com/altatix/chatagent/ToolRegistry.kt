package com.altatix.chatagent

/** The tools on offer, found by name. */
class ToolRegistry(val tools: List<AiTool>) {
    /** The tool named [name], or null when there is none. */
    fun find(name: String): AiTool? = tools.firstOrNull { it.name == name }
}
