package com.altatix.ai.agent

/**
 * What one kind of reading loop says: the purposes of its [reading] and [writing] calls, the
 * [writeNow] note that ends a reading that used up its rounds, and the [guide] added to the system
 * prompt (from the round count, the tool names and the playbook).
 */
class LoopWording(
    val reading: String,
    val writing: String,
    val writeNow: String,
    val guide: (rounds: Int, tools: List<String>, playbook: String) -> String,
)
