package com.altatix.codereview.skill.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.int
import com.altatix.staticanalysis.AnalysisRun
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.time.Duration
import tools.jackson.databind.JsonNode

/**
 * The static analyzers' findings on the change: rule, line, severity, message — for one
 * file or all of them, paged. They are added to the draft on their own; the agent reads them to
 * confirm with context, or to leave alone.
 */
class StaticFindingsTool(
    private val run: AnalysisRun,
    private val wait: Duration = Duration.ofSeconds(10),
) : AiTool {

    override val name = "static_findings"
    override val title = "Reading the static analysis"
    override val description =
        "The static analyzers' findings on the change (rule, line, severity, message), for one " +
        "changed file or all of them. They are added to the draft on their own; use them to " +
        "confirm with context, or to leave alone."

    override val parameters: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("path", "A changed file, as the diff shows it. Leave out for every file.")
            .addIntegerProperty("page", "Which page of the findings, from 1; $LIMIT findings a page.")
            .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // A null report means the analysis did not finish within the wait, so nothing is listed.
        val report = run.await(wait) ?: return ToolResult(
            text = "The analyzers are still running.",
            summary = "Analysis still running",
            note = "review from the diff; their findings are added to the draft when they finish.",
        )
        // A JSON null, missing or blank path all mean every file.
        val path = args.get("path")?.takeIf { !it.isNull }?.asString()?.trim()?.takeIf { it.isNotBlank() }
        // A path matches when either side ends with the other after a slash, so "src/A.kt" finds
        // "app/src/A.kt" and the other way round.
        val findings = when {
            path == null -> report.findings
            else -> report.findings.filter { it.file == path || it.file.endsWith("/$path") || path.endsWith("/${it.file}") }
        }
        // With a path, a failure or note is kept only if its text contains that path.
        val gaps = (report.failed.map { "Did not finish: $it" } + report.notes.map { "Not checked: $it" })
            .filter { path == null || it.contains(path) }
            .joinToString("") { "\n$it" }
        if (findings.isEmpty()) {
            val on = if (path != null) " on $path" else ""
            val ran = report.ran.joinToString().ifEmpty { "none" }
            return ToolResult(
                text = "No findings$on (ran: $ran).$gaps",
                summary = "No findings",
            )
        }
        // Rounds up, e.g. 61 findings make 2 pages. Findings are non-empty here, so there is at
        // least one page, as coerceIn needs.
        val pages = (findings.size + LIMIT - 1) / LIMIT
        // A page out of range is clamped rather than rejected.
        val page = (int(args, "page") ?: 1).coerceIn(1, pages)
        val text = findings.drop((page - 1) * LIMIT).take(LIMIT)
            .joinToString("\n") { "${it.file}:h${it.line} [${it.severity}] ${it.analyzer}/${it.rule}: ${it.message}" }
            .let {
                if (pages > 1) "$it\nPage $page of $pages (${findings.size} findings)" +
                    (if (page < pages) "; ask with page=${page + 1} for the next." else ".") else it
            } + gaps
        return ToolResult(
            text = text,
            summary = "${findings.size} findings",
        )
    }

    private companion object {
        const val LIMIT = 60
    }
}
