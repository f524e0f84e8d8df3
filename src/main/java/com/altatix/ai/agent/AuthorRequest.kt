package com.altatix.ai.agent

/**
 * One piece of writing: the [system] prompt and the user [prompt], the [rounds] of model turns
 * (the last one writes), the [tools] it may read with, and the skills' [playbook].
 */
data class AuthorRequest(
    val system: String,
    val prompt: String,
    val rounds: Int = 1,
    val tools: List<AgentTool> = emptyList(),
    val playbook: String = "",
) {
    /** Whether the author reads before it writes: it has tools and a round to spare for them. */
    val investigates: Boolean get() = rounds > 1 && tools.isNotEmpty()
}
