package com.altatix.client.response

/**
 * The overview ("sneak peek") of a change: its stories, each a tree of chapters from where it starts,
 * and how it is tested. [talk] and [rehearsal] are the AI-written parts.
 */
data class SneakResponse(
    val stories: List<SneakStory>,
    val testing: SneakTesting,
    val talk: String?,
    val rehearsal: List<String>,
)

/** One way into the change (id `A`, `B`, …), its chapters and what to check. */
data class SneakStory(
    val id: String,
    val title: String,
    val chapters: List<SneakChapter>,
    val checks: SneakChecks,
)

/**
 * A chapter of a story, [depth] calls under the story's start; [number] is unique across the overview.
 * [play] and [answer] are the AI-written parts; [lines] the chapter's changed lines.
 */
data class SneakChapter(
    val number: Int,
    val depth: Int,
    val title: String,
    /** The kind of code it is in, in words. */
    val area: String,
    val symbols: List<SneakSymbol>,
    val files: List<BriefingFile>,
    val tests: List<SneakTest>,
    val play: String?,
    val answer: String?,
    val lines: List<String>,
)

/** A changed function of a chapter; [status] is `added`, `changed` or `removed`. */
data class SneakSymbol(val name: String, val status: String, val file: String)

/** What to check of a story: cases to try, the tests changed with it, and the hand-check steps written for it. */
data class SneakChecks(val cases: List<SneakCase>, val tests: List<SneakTest>, val doing: List<SneakStep>)

/** A case to try on a function, and where. */
data class SneakCase(val function: String, val title: String, val at: CodeLocation?)

/** A changed test file and the test names changed in it. */
data class SneakTest(val path: String, val names: List<String>)

/** One hand-check step: what to do, what to expect, and the line it is about. */
data class SneakStep(val action: String, val expect: String, val location: CodeLocation)

/**
 * How the change is tested: the commands that run its tests, and the chapters ([untested], by number) no
 * changed test covers. [checked] and [checks] are the AI-written parts.
 */
data class SneakTesting(
    val commands: List<SneakCommand>,
    val untested: List<Int>,
    val checked: String?,
    val checks: List<String>,
)

/** A command that runs tests, and the toolchain it belongs to. */
data class SneakCommand(val tool: String, val line: String)
