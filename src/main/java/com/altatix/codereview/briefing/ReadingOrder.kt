package com.altatix.codereview.briefing

import com.altatix.client.response.BriefingBehavior
import com.altatix.client.response.BriefingFile
import com.altatix.client.response.BriefingStop
import com.altatix.client.response.FileChange

/** Orders a change's files into briefing stops: behavior cases by call depth, then tests, supporting and mechanical files. */
object ReadingOrder {
  private val BEHAVIOR = setOf("behavior", "added", "removed")

  // Groups for the files no behavior case placed, in the order they are read.
  private val SUPPORTING =
      listOf(
          Triple(
              FileKind.CODE,
              "Declarations outside functions",
              "Code that changed outside any function: fields, constants, types and imports."),
          Triple(FileKind.OTHER, "Other files", "Files the index does not read as code."),
          Triple(FileKind.DATA, "Schema and data", "SQL and schema files: what the code above stores and reads."),
          Triple(FileKind.INFRA, "Infrastructure", "Where the code runs and what it is given."),
          Triple(FileKind.CONFIG, "Configuration", "Build files and settings."),
          Triple(FileKind.DOC, "Documentation", "What the change says about itself."))

  class Result(
      val stops: List<BriefingStop>,
      val behavior: List<BriefingBehavior>,
      // Files that belong to no behavior case.
      val quietFiles: Int,
      // The behavior cases, ordered by call depth, then by their original order.
      val ordered: List<ChangedCase>,
  )

  /**
   * How to read it, across the whole change. The call graph orders the
   * behavior cases top-down, each opening a stop. A file is on exactly one
   * stop: tests next (read each against the behavior before it), then the
   * supporting files by kind (declarations, other files, schema and data,
   * infrastructure, configuration, documentation), then the mechanical files.
   */
  fun of(
      files: List<FileChange>,
      cases: List<ChangedCase>,
      calls: Map<String, Set<String>>,
      // Classifies a path; defaults to FileKind.of.
      kind: (String) -> FileKind = { path -> FileKind.of(path) },
  ): Result {
    // A case that is only its own tests is checking, not behavior: the test
    // stop's business.
    val isTest = { c: ChangedCase ->
      c.summary.files.isNotEmpty() && c.summary.files.all { kind(it) == FileKind.TEST }
    }
    // Depth: 0 for a case nothing else in the change calls, and one more than
    // the case it is reached from.
    val changing = cases.filter { it.summary.kind in BEHAVIOR && !isTest(it) }
    val depth = depths(changing, calls)
    val ordered = changing.withIndex().sortedWith(compareBy({ depth.getValue(it.value) }, { it.index })).map {
      it.value
    }
    // For each case, the cases in the change that call it.
    val calledBy = callers(changing, calls)
    val byPath = files.associateBy { it.path }
    val placed = HashSet<String>()
    val stops = mutableListOf<BriefingStop>()
    val stopOf = HashMap<ChangedCase, String>()
    for ((i, cc) in ordered.withIndex()) {
      // Each case's stop says why it comes where it does: after the stops of its
      // callers, or as a way in.
      val outside = cc.functions.mapNotNull { it.callers }.sum()
      val from = calledBy[cc].orEmpty().mapNotNull { stopOf[it] }
      val s =
          when {
            from.isNotEmpty() -> "Called from ${from.joinToString(" and ")}, so read it after."
            i == 0 && calls.isEmpty() -> {
              val reason = cc.summary.reasons.firstOrNull()
              "First by the review's reasons: ${reason?.label ?: "the largest behavior change"}."
            }
            i == 0 ->
                "Nothing else in this change calls it" +
                    (if (outside > 0) ", and ${count(outside, "call site")} outside the change reach it." else ".")
            else ->
                "Another way in: nothing else in this change calls it" +
                    (if (outside > 0) "; ${count(outside, "call site")} outside reach it." else ".")
          }
      stopOf[cc] = "S${stops.size + 1}"
      stop(
          if (i == 0) "start" else "behavior",
          cc.summary.title,
          s,
          cc.summary.files,
          byPath,
          placed,
          stops,
          caseId = cc.summary.id,
      )
    }

    val quietOnly = cases.filter { it.summary.kind == "quiet" }.flatMap { it.summary.files }.toSet()
    val mechanical =
        files
            .filter { f ->
              f.path !in placed &&
                  (kind(f.path) == FileKind.GENERATED ||
                      f.path in quietOnly ||
                      (f.status == "renamed" && f.added + f.removed == 0))
            }
            .map { it.path }
            .toSet()
    val rest = files.map { it.path }.filter { it !in placed && it !in mechanical }

    val tests = rest.filter { kind(it) == FileKind.TEST }
    stop(
        "tests",
        "Tests",
        "${count(tests.size, "test file")} changed: read them against the behavior above.",
        tests,
        byPath,
        placed,
        stops,
    )
    // The files the cases did not place, by kind. A group with no files opens
    // no stop.
    for ((k, title, why) in SUPPORTING) {
      stop("supporting", title, why, rest.filter { kind(it) == k }, byPath, placed, stops)
    }
    stop(
        "mechanical",
        "No behavior change",
        "Renames, moves, formatting and generated files: nothing in them changes what the code does.",
        mechanical,
        byPath,
        placed,
        stops,
    )

    val behaving = ordered.flatMap { it.summary.files }.toSet()
    val behavior =
        ordered.map {
          val reasons = it.summary.reasons.map { r -> r.label + (if (r.detail.isBlank()) "" else " (${r.detail})") }
          BriefingBehavior(it.summary.id, it.summary.kind, it.summary.title, reasons, it.summary.files)
        }
    val quietFiles = files.count { it.path !in behaving }
    return Result(stops, behavior, quietFiles, ordered)
  }

  private fun count(n: Int, noun: String): String = "$n $noun${if (n == 1) "" else "s"}"

  /** For each case, the other cases whose functions call into it, matched by symbol id. */
  private fun callers(
      cases: List<ChangedCase>,
      calls: Map<String, Set<String>>,
  ): Map<ChangedCase, List<ChangedCase>> {
    val owner = cases.flatMap { c -> c.functions.mapNotNull { f -> f.symbolId?.let { it to c } } }.toMap()
    val callers = HashMap<ChangedCase, MutableList<ChangedCase>>()
    for ((from, targets) in calls) {
      val caller = owner[from] ?: continue
      for (callee in targets.mapNotNull { owner[it] }.filter { it !== caller }) {
        val cs = callers.getOrPut(callee) { mutableListOf() }
        if (caller !in cs) cs.add(caller)
      }
    }
    return callers
  }

  /** How many calls below a root each case sits. */
  private fun depths(
      cases: List<ChangedCase>,
      calls: Map<String, Set<String>>,
  ): Map<ChangedCase, Int> {
    val calledBy = callers(cases, calls)
    val callees = HashMap<ChangedCase, MutableList<ChangedCase>>()
    for ((callee, callers) in calledBy) for (from in callers) callees.getOrPut(from) { mutableListOf() }.add(callee)

    val depth = LinkedHashMap<ChangedCase, Int>()
    fun walk(roots: List<ChangedCase>) {
      for (it in roots) depth[it] = 0
      val queue = ArrayDeque(roots)
      while (queue.isNotEmpty()) {
        val at = queue.removeFirst()
        for (it in callees[at].orEmpty().filter { it !in depth }) {
          depth[it] = depth.getValue(at) + 1
          queue.add(it)
        }
      }
    }
    walk(cases.filter { calledBy[it].isNullOrEmpty() })
    // Whatever the breadth-first pass cannot reach from a root (cases in a
    // cycle have none) walks from itself, one seed at a time.
    for (it in cases) if (it !in depth) walk(listOf(it))
    return depth
  }

  private fun stop(
      group: String,
      title: String,
      why: String,
      paths: Collection<String>,
      byPath: Map<String, FileChange>,
      placed: HashSet<String>,
      stops: MutableList<BriefingStop>,
      caseId: String? = null,
  ) {
    val own = paths.filter { it in byPath && placed.add(it) }
    // A case stop opens even when earlier stops already placed all its files.
    if (own.isEmpty() && caseId == null) return
    stops.add(
        BriefingStop(
            "S${stops.size + 1}",
            group,
            title,
            why,
            own.map { byPath.getValue(it).let { f -> BriefingFile(f.path, f.status, f.added, f.removed) } },
            caseId,
        )
    )
  }
}
