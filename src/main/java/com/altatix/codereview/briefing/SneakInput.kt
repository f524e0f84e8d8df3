package com.altatix.codereview.briefing

import com.altatix.client.response.BriefingChange
import com.altatix.client.response.BriefingStop
import com.altatix.client.response.DiagramChoice
import com.altatix.client.response.FileChange
import com.altatix.client.response.SneakCommand
import com.altatix.client.response.SneakStep

/**
 * Everything a sneak peek renders from, gathered in one place. [lines] and [kind] are
 * replaceable lookups with defaults.
 */
internal class SneakInput(
    val base: String,
    val head: String,
    val casesReady: Boolean,
    val files: List<FileChange>,
    val cases: List<ChangedCase>,
    val ordered: List<ChangedCase>,
    val changes: List<BriefingChange>,
    val calls: Map<String, Set<String>>,
    val captions: Map<String, BriefingStop> = emptyMap(),
    val captionModel: String? = null,
    /** Loads the lines for a path; the default finds none. */
    val lines: suspend (String) -> Sneak.Lines? = { null },
    val diagrams: List<DiagramChoice> = emptyList(),
    val steps: Map<String, List<SneakStep>> = emptyMap(),
    val stepsModel: String? = null,
    val stepsDropped: List<String> = emptyList(),
    /** Maps command lines to commands; the default yields none. */
    val commands: (List<String>) -> List<SneakCommand> = { emptyList() },
    /** Classifies a path; defaults to [FileKind.of]. */
    val kind: (String) -> FileKind = FileKind::of,
)
