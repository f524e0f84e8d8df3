package com.altatix.ai.agent

import com.altatix.chatagent.AiTool

/** A tool an agent may call while it reads: the chat's tool, by another name. */
typealias AgentTool = AiTool
