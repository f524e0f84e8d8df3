package com.altatix.assistant.agent

import com.altatix.ai.agent.AgentTool
import com.altatix.changes.ChangeManager
import com.altatix.git.GitReads
import com.altatix.workspace.WorkspaceManager

/** The chat assistant's tools over the open folder. */
object ChatAgent {
    /**
     * The code-index tools, all read-only: `search_code`, `find_symbol`, `outline_file`,
     * `read_code`, `find_references`, `describe_class` over [workspace] (and [git] for a
     * commit's files), and `read_change` over the change engine [review].
     */
    fun index(workspace: WorkspaceManager, review: ChangeManager, git: GitReads): List<AgentTool> = listOf(
        SearchCodeTool(workspace),
        FindSymbolTool(workspace.index),
        OutlineFileTool(workspace),
        ReadCodeTool(workspace, git),
        FindReferencesTool(workspace.index),
        DescribeClassTool(workspace.index),
        ReadChangeTool(review),
    )
}
