package com.altatix.codereview.briefing

import com.altatix.client.response.DiagramChoice
import com.altatix.client.response.FileChange

/**
 * Chooses which diagrams to draw for a given set of files, each one triggered by something in the
 * diff.
 */
object DiagramChooser {

    /** File kinds that have nothing to draw. */
    private val QUIET = setOf(FileKind.DOC, FileKind.CONFIG, FileKind.OTHER)

    /** Finding kinds that mark a function's branch logic rather than its calls. */
    private val LOGIC = setOf("exit", "failure", "guard", "condition")

    fun choose(
        files: List<FileChange>,
        /** The ordered changed cases, searched for a function worth drawing. */
        ordered: List<ChangedCase>,
        /** The Terraform root of a file path, or null when it has none. */
        infraRoot: (String) -> String?,
        /** The SQL schema root of a file path, or null when it has none. */
        schemaRoot: (String) -> String?,
        kind: (String) -> FileKind = FileKind::of,
    ): List<DiagramChoice> {
        val files = files.filter { kind(it.path) != FileKind.GENERATED }
        val total = files.size
        val choices = mutableListOf<DiagramChoice>()

        // One infrastructure diagram per Terraform root any changed file belongs to.
        val terraform = files.filter { it.path.endsWith(".tf") }
        terraform.groupBy { infraRoot(it.path) }.forEach { (root, group) ->
            if (root != null) {
                choices += DiagramChoice(
                    "infrastructure",
                    "${part(group.size, total)} Terraform${where(root)}: its components, with what was " +
                        "added, removed and changed.",
                    "Infrastructure${where(root)}", root,
                )
            }
        }
        // One database diagram per SQL schema root.
        val sql = files.filter { it.path.endsWith(".sql", ignoreCase = true) }
        sql.groupBy { schemaRoot(it.path) }.forEach { (root, group) ->
            if (root != null) {
                choices += DiagramChoice(
                    "database",
                    "${part(group.size, total)} SQL${where(root)}: its tables, with what was added, " +
                        "removed and changed.",
                    "Schema${where(root)}", root,
                )
            }
        }
        // Sequence for the first indexed function whose calls changed and that has no branch-logic
        // finding; otherwise the activity of the first indexed function of the first case.
        val changedCall = ordered.firstNotNullOfOrNull { c ->
            c.functions.firstOrNull { "calls" in it.findings && it.findings.none { f -> f in LOGIC } && it.symbolId != null }
        }
        val cc = ordered.firstOrNull()
        val first = cc?.functions?.firstOrNull { it.symbolId != null }
        if (changedCall != null) {
            choices += DiagramChoice(
                "sequence",
                "The calls ${changedCall.name} makes changed: follow them in order.",
                "Sequence from ${changedCall.name}", symbolId = changedCall.symbolId, file = changedCall.file, line = changedCall.line,
            )
        } else if (first != null) {
            choices += DiagramChoice(
                "activity",
                "The logic of ${first.name} changed: its paths, branch by branch.",
                "Paths of ${first.name}", symbolId = first.symbolId, file = first.file, line = first.line,
            )
        }
        // Codemap when build files change (dependencies may have moved).
        val build = files.filter { FileKind.isBuildFile(it.path) }
        if (build.isNotEmpty()) {
            choices += DiagramChoice(
                "codemap",
                "${part(build.size, total)} build file${if (build.size == 1) "" else "s"}: the " +
                    "dependencies between modules may have moved.", "Impact on the code map",
            )
        }
        if (choices.isEmpty()) {
            // Nothing to draw: say why.
            val why = when {
                total == 0 -> "Only generated files changed: nothing to draw."
                files.all { kind(it.path) in QUIET } ->
                    "Only documentation and configuration changed: nothing to draw."

                ordered.isEmpty() -> "No behavior change was found in the code, so there is no flow to draw."
                else -> "The changed functions are not in the index of the files on disk, so their flow cannot be drawn."
            }
            choices += DiagramChoice("none", why)
        }
        return choices
    }

    private fun part(n: Int, total: Int) = "$n of $total changed files ${if (n == 1) "is" else "are"}"
    private fun where(root: String) = if (root.isEmpty()) "" else " in $root"
}
