/*
 * Turns one slice of a change into a drafted, checked review part with a walkthrough, and reports
 * progress to the job log and narrator along the way. write wraps draft with failure reporting.
 * draft picks the cases and threads for the slice, builds the prompt and streams the author's
 * reply, and every look-up the model makes widens the set of lines a comment may cite. The reply
 * is parsed by read, which hands the raw text to keep when parsing fails or was only salvaged, and
 * is then filtered by check against the seen lines. The walkthrough is built from the kept
 * comments, and hunks left without a stop are added to the omitted notes.
 */
package com.altatix.codereview.draft.write

import com.altatix.ai.agent.Author
import com.altatix.ai.agent.AuthorRequest
import com.altatix.assistant.chat.ReviewThread
import com.altatix.codereview.CodeReviewException
import com.altatix.codereview.context.ChangeContextBuilder
import com.altatix.codereview.draft.quietly
import com.altatix.codereview.draft.check.CheckedDraft
import com.altatix.codereview.draft.check.DraftChecker
import com.altatix.codereview.draft.check.ReviewWalker
import com.altatix.codereview.draft.check.ShownLines
import com.altatix.codereview.draft.input.CaseInput
import com.altatix.codereview.draft.input.DraftBatches
import com.altatix.codereview.draft.input.DraftInputs
import com.altatix.codereview.draft.input.DraftPart
import com.altatix.codereview.draft.input.ShownDiff
import com.altatix.codereview.draft.progress.Activity
import com.altatix.codereview.draft.progress.DraftJob
import com.altatix.codereview.draft.progress.DraftNarrator
import com.altatix.codereview.draft.progress.ReplyLog
import com.altatix.notification.FailureReason
import java.util.concurrent.CancellationException

/**
 * Writes one draft part: builds the author request, streams the reply with every read logged,
 * then reads and checks it. Cancellation propagates to the caller.
 */
internal class PartWriter(
  private val inputs: DraftInputs,
  private val toolkit: DraftToolkit,
  private val author: Author,
  private val job: DraftJob,
  private val narrator: DraftNarrator,
  private val single: Boolean,
  private val context: ChangeContextBuilder?,
  val contextBudget: Int,
  /** Keeps a raw reply that could not be parsed, or was only partly salvaged. */
  private val keep: (String) -> Unit,
  /** Who is writing, for the status lines. */
  private val who: String = "the model",
) {

  /**
   * Returns the written part or rethrows. On an ordinary failure, the narrator and the log both
   * get a reason built by FailureReason.of from the exception and a fallback message.
   */
  suspend fun write(part: DraftPart, number: Int? = null): WrittenPart {
    narrator.reading(part)
    return try {
      val written = draft(part, number)
      narrator.written(part, written.walk, written.checked.kept)
      written
    } catch (e: CancellationException) {
      // This clause must stay ahead of the Exception clause, which would also match a
      // CancellationException and report a stop as a drafting failure.
      job.log.add("failed", "Stopped.", number)
      throw e
    } catch (e: Exception) {
      val why = FailureReason.of(e, "This part could not be drafted.")
      narrator.failed(part, why)
      job.log.add("failed", why, number)
      throw e
    }
  }

  private suspend fun draft(part: DraftPart, number: Int?): WrittenPart {
    val log = job.log
    // shown holds the hunks actually placed in the prompt for this part's files. Its hunk counts
    // and omitted notes feed the result at the end.
    val shown = DraftBatches.diff(part.files, inputs.important)
    val material = material(part)
    val request = request(part, shown, material)
    // What the model could have cited: the supplied hunks plus everything it reads.
    // The check holds each comment against this.
    val seen = ShownLines.of(
      inputs.files, shown, material.cases, DraftPrompts.shownCases(material.cases), material.threads,
    )
    // For a split change, the status names the part's files by base name, and the joined list is
    // cut to 80 characters, so a long list can end mid-name.
    job.activity = if (single) {
      "Reading the change and thinking it over"
    } else {
      "Reviewing ${part.files.size} files: ${part.files.joinToString { it.path.substringAfterLast('/') }.take(80)}"
    }
    // number is null when the change is reviewed whole, so this line reads "Reviewing" and the
    // closing line reads just "Done".
    log.add(
      "start",
      "${if (number == null) "Reviewing" else "Part $number of ${job.batches}:"} " +
        "${part.files.size} files: " + part.files.joinToString { it.path },
      number,
    )
    // The message counts one round fewer than the request allows: for example, 4 rounds are shown
    // as up to 3 rounds of look-ups.
    log.add(
      "info",
      if (request.investigates) {
        "Asking $who to read around the change (up to ${request.rounds - 1} rounds" +
          " of look-ups), then write"
      } else {
        "Asking $who to write the review"
      },
      number,
    )
    // said collects the visible reply and reading collects internal text. Both are flushed before
    // each read or call entry so the log keeps the order in which things happened.
    val said = ReplyLog(log, number)
    val reading = log.stream(number, "reading")
    val text = author.draft(
      request,
      onDelta = {
        job.wrote(it.length)
        said.write(it)
      },
      onRead = { read ->
        said.flush()
        reading.flush()
        seen.read(read)
        job.read()
        job.activity = Activity.of(read)
        narrator.read(part, job.activity, read)
        val (file, line) = Activity.where(read)
        log.add(
          "read",
          "${job.activity} · ${read.tool}(${Activity.arguments(read).joinToString()})",
          number,
          file = file,
          line = line,
        )
      },
      onCall = { use ->
        said.flush()
        reading.flush()
        job.count(use)
        narrator.call(use, part.chapters.first().id)
        log.add(
          "call",
          "${use.purpose} answered in ${"%.1f".format(use.millis / 1000.0)}s · " +
            "${use.inputTokens} tokens in · ${use.outputTokens} out · ${use.model}",
          number,
        )
      },
      onInternal = { reading.write(it) },
    )
    // These last flushes write out any text that arrived after the final read or call.
    said.flush()
    reading.flush()
    // A missing reply goes through the same parse and keep path as an empty string.
    val drafted = read(text ?: "")
    val checked = check(drafted, seen)
    // The breakdown lists one count per severity, in the order the severities are first met, and
    // is left out when nothing was kept.
    log.add(
      "check",
      "Kept ${checked.kept.size} of ${checked.proposed} comments" +
        (checked.kept.groupingBy { it.severity }.eachCount()
          .entries.joinToString(", ", " (", ")") { "${it.value} ${it.key}" }
          .takeIf { checked.kept.isNotEmpty() } ?: "") +
        "; ${checked.kept.count { it.evidence != null }} with evidence",
      number,
    )
    for (dropped in checked.dropped) log.add("check", "Left out: $dropped", number)
    job.partDone()
    log.add("done", "Done" + if (number == null) "" else " with part $number", number)
    // The walkthrough uses only the kept comments, while chapter diagnostics come from the whole
    // draft and are appended to the dropped notes.
    val walk = ReviewWalker.walk(drafted, inputs.files, shown, checked.kept)
    val diagnostics = ReviewWalker.chapterDiagnostics(drafted, inputs.files, shown)
    // available is the total hunk count over the shown files. For example, 12 hunks against a
    // 9-stop walk add a note that 3 supplied hunks have no stop; a walk with as many stops or more
    // adds nothing.
    val available = shown.hunks.values.sum()
    return WrittenPart(
      drafted,
      CheckedDraft(checked.kept, checked.proposed, checked.dropped + diagnostics),
      shown.omitted + if (available > walk.size) {
        listOf(
          "${available - walk.size} supplied hunks have no walkthrough stop " +
            "(walk limit or no changed lines)",
        )
      } else {
        emptyList()
      },
      walk,
    )
  }

  /** The material one request carries: the change's own, or one part's slice. */
  private class Material(val cases: List<CaseInput>, val threads: List<ReviewThread>)

  /**
   * For a split change, a case belongs to the part when any of its files is in the part. A thread
   * belongs when it sits on one of those files or on a chosen case, so a thread on another file
   * still comes along with its case.
   */
  private fun material(part: DraftPart): Material {
    if (single) return Material(inputs.cases, inputs.threads)
    val paths = part.files.map { it.path }.toSet()
    val cases = inputs.cases.filter { case -> case.summary.files.any { it in paths } }
    val caseIds = cases.map { it.summary.id }.toSet()
    val threads = inputs.threads.filter { it.file in paths || it.caseId in caseIds }
    return Material(cases, threads)
  }

  /**
   * The read_change hint with base and head is appended only when the toolkit offers at least one
   * tool, and reads keeps only those READS names the registry can find.
   */
  private suspend fun request(part: DraftPart, shown: ShownDiff, material: Material): AuthorRequest {
    val paths = part.files.map { it.path }.toSet()
    val cases = material.cases
    val threads = material.threads
    return AuthorRequest(
      system = DraftPrompts.system(inputs.strictness, inputs.personas, inputs.requirements.isNotEmpty()),
      prompt = DraftPrompts.prompt(
        range = if (single) {
          inputs.rangeLabel
        } else {
          // Only the range label changes for a split change; the part's own files, cases and
          // threads are what narrow the prompt.
          inputs.rangeLabel + ". This is one part of a large change: review only the files" +
            " shown here; the others are reviewed separately."
        },
        overview = inputs.overview,
        cases = cases,
        threads = threads,
        files = part.files,
        focus = inputs.focus,
        lenses = inputs.lenses,
        personas = inputs.personas,
        shown = shown,
        context = context?.let { quietly(PartContext(it, part, this)) },
        // A rule applies to this part's slice only when it covers one of its files.
        rules = inputs.rules.filter { rule -> paths.any(rule::appliesTo) },
        reads = READS.filter { toolkit.tools.find(it) != null }.toSet(),
        requirements = inputs.requirements,
      ) +
        if (toolkit.tools.tools.isEmpty()) {
          ""
        } else {
          "\nFor read_change: base=${inputs.base}, head=${inputs.head}" +
            (if (inputs.range.worktree) " (the working tree: the files on disk are the head)" else "") + ".\n"
        },
      rounds = inputs.strictness.rounds,
      tools = toolkit.tools.tools,
      playbook = toolkit.playbook,
    )
  }

  /**
   * The raw text is passed to keep before the parse error is rethrown, so an unreadable reply is
   * still kept when write reports the failure.
   */
  private fun read(text: String): DraftedReview {
    val review = try {
      DraftReader.parse(text)
    } catch (e: CodeReviewException) {
      keep(text)
      throw e
    }
    // A salvaged reply lost some comments, so its raw text is kept as well.
    if (review.salvaged) keep(text)
    return review
  }

  private fun check(drafted: DraftedReview, seen: ShownLines): CheckedDraft {
    val checked = DraftChecker.check(
      drafted,
      files = inputs.files,
      cases = inputs.caseTitles,
      threads = inputs.threadTitles,
      personas = inputs.personas.map { it.id }.toSet(),
      rules = inputs.ruleTitles,
      shown = seen,
    )
    // A salvaged draft gets an extra dropped note whose count is the number of comments parsed
    // before checking, not the number kept.
    if (!drafted.salvaged) return checked
    val truncated = "a reply was cut off or malformed; the ${drafted.comments.size} " +
      "comments that read on their own were kept, the rest are lost: draft again, " +
      "or review those files on their own"
    return CheckedDraft(checked.kept, checked.proposed, checked.dropped + truncated)
  }

  private companion object {
    /** Look-around tools the request offers, when the registry has them. */
    val READS = listOf("read_change", "read_code")
  }
}
