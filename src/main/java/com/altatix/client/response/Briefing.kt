package com.altatix.client.response

/** The briefing of a range: the reading order, the behaviors, the diagrams and the change groups. */
data class ChangeBriefingResponse(
    val base: String,
    val head: String,
    /** Whether the case list covers the whole change yet. */
    val casesReady: Boolean,
    val stops: List<BriefingStop>,
    val behavior: List<BriefingBehavior>,
    val fileCount: Int,
    /** Changed files no behavior touches. */
    val quietFiles: Int,
    val diagrams: List<DiagramChoice>,
    /** The model that wrote the captions, null before any were written. */
    val captionModel: String?,
    val captionsDropped: List<String>,
    val headline: String,
    val groups: List<BriefingGroup>,
    /** The ids of the changes to read first. */
    val first: List<String>,
    val calls: List<BriefingCall>,
)

/** One stop of the reading order; [group] is `start`, `behavior`, `tests`, `supporting` or `mechanical`. */
data class BriefingStop(
    val id: String,
    val group: String,
    val title: String,
    val why: String,
    val files: List<BriefingFile>,
    val caseId: String?,
    /** The model's one-line caption, once written. */
    val caption: String? = null,
    /** The line the caption was written from. */
    val at: CodeLocation? = null,
)

/** A file of a stop, with its status and line counts. */
data class BriefingFile(val path: String, val status: String, val added: Int, val removed: Int)

/** A behavior the change has, with why it was found and the files it touches. */
data class BriefingBehavior(
    val id: String,
    val kind: String,
    val title: String,
    val reasons: List<String>,
    val files: List<String>,
)

/** A call from one change to another, by change id. */
data class BriefingCall(val from: String, val to: String)

/** A group of changes: an area (module) of the code, or a kind of file. */
data class BriefingGroup(
    val id: String,
    val name: String,
    /** `area` or `kind`. */
    val type: String,
    val label: String,
    /** The module's folder, null for kind groups. */
    val module: String?,
    val added: Int,
    val removed: Int,
    val newFunctions: Int,
    val changedFunctions: Int,
    val removedFunctions: Int,
    val changes: List<BriefingChange>,
    val files: List<BriefingGroupFile>,
    val quiet: Boolean,
)

/** A file of a change group. */
data class BriefingGroupFile(
    val path: String,
    val status: String,
    val added: Int,
    val removed: Int,
    val kind: String,
    val changedFunctionCount: Int,
)

/** A changed function as the briefing lists it; [kind] is `code` or `test`, [status] `added`, `changed` or `removed`. */
data class BriefingChange(
    val id: String,
    val name: String,
    val what: String,
    val status: String,
    val kind: String,
    val concerns: List<String>,
    val file: String,
    val baseFile: String?,
    val baseLines: BriefingLines?,
    val headLines: BriefingLines?,
    /** Kept only when the declaration changed. */
    val baseSignature: String?,
    val headSignature: String?,
    val said: List<String>,
    val callers: Int?,
    /** The change case it belongs to. */
    val causeId: String,
    val symbolId: String?,
    val rank: Int,
)

/** A span of lines. */
data class BriefingLines(val startLine: Int, val endLine: Int)
