/*
 * Returns the files list of the workspace tree, read anew on every call.
 */
package com.altatix.codereview.github

import com.altatix.workspace.WorkspaceManager

internal class WorkspaceFiles(
    private val workspace: WorkspaceManager,
) : suspend () -> List<String> {
    override suspend fun invoke(): List<String> =
        workspace.tree().files
}
