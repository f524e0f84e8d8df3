package com.altatix.codereview

import com.altatix.workspace.WorkspaceManager

/** Lists the files of the workspace tree. */
internal class WorkspaceFiles(
    private val workspace: WorkspaceManager,
) : suspend () -> List<String> {
    /**
     * Calls tree() on every invocation and returns only its file list.
     */
    override suspend fun invoke(): List<String> = workspace.tree().files
}
