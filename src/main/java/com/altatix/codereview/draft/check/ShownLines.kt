package com.altatix.codereview.draft.check

import com.altatix.ai.agent.ToolRead
import com.altatix.assistant.chat.ReviewThread
import com.altatix.client.response.CodeLocation
import com.altatix.codereview.diff.DiffPaths
import com.altatix.codereview.diff.FileDiff
import com.altatix.codereview.draft.input.CaseInput
import com.altatix.codereview.draft.input.ShownDiff
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Records the file lines the model has actually seen: the rendered hunks of the change, the
 * locations of the whole-diff cases, the review threads, and the locations it fetched itself
 * through the read tools. Paths are resolved against the diff; locations outside it are not kept.
 */
class ShownLines(private val files: Map<String, FileDiff>) {
  private class Span(val file: String, val side: String?, val from: Int, val to: Int)

  /**
   * has() iterates a snapshot, so spans added by tool reads during a check cannot break the
   * iteration.
   */
  private val spans = CopyOnWriteArrayList<Span>()

  /**
   * Whether [line] of some side of [path] was shown to the model. A null side on the recorded span
   * means the location itself does not name one -- any side of the file will do.
   */
  fun has(path: String, side: String, line: Int): Boolean =
    spans.any { it.file == path && (it.side == null || it.side == side) && line in it.from..it.to }

  /** Records what a tool call placed in front of the model. */
  fun read(read: ToolRead) {
    read.outputs.filter { it.kind == "locations" }.forEach { output ->
      (output.value as? List<*>)?.filterIsInstance<CodeLocation>()?.forEach(::add)
    }
  }

  /**
   * Tool locations name no side, so they match either side.
   */
  private fun add(location: CodeLocation) = add(location.file, null, location.startLine, location.endLine)

  private fun add(path: String, side: String?, from: Int, to: Int) {
    val file = DiffPaths.resolve(path, files) ?: return
    // Reversed bounds are swapped so the range check in has() still matches; from 12, to 8 is
    // stored as 8..12. The resolved diff path is stored, so has() matches only that form of the
    // path.
    spans.add(Span(file.path, side, minOf(from, to), maxOf(from, to)))
  }

  companion object {
    /**
     * What is put in front of the model up front: the rendered hunks, the locations of the
     * whole-diff cases, and the lines the review threads anchor to.
     */
    fun of(
      files: Map<String, FileDiff>,
      shown: ShownDiff,
      cases: List<CaseInput>,
      wholeCases: Set<String>,
      threads: List<ReviewThread>,
    ): ShownLines {
      val lines = ShownLines(files)
      shown.hunks.forEach { (path, count) ->
        val file = files[path] ?: return@forEach
        // Only the first count hunks were rendered, so later hunks of the file are not recorded.
        file.hunks.take(count).forEach { hunk ->
          lines.add(path, "base", hunk.baseFrom, hunk.baseTo)
          lines.add(path, "head", hunk.headFrom, hunk.headTo)
        }
      }
      cases.filter { it.summary.id in wholeCases }.forEach { case ->
        case.locations.forEach(lines::add)
      }
      // Lines a review thread anchors to count as shown; a side other than base/head means any side.
      threads.forEach { thread ->
        val file = thread.file ?: return@forEach
        // A thread with only an end line covers just that line.
        val from = thread.startLine ?: thread.endLine ?: return@forEach
        val side = thread.side?.trim()?.lowercase()?.takeIf { it == "base" || it == "head" }
        lines.add(file, side, from, thread.endLine ?: from)
      }
      return lines
    }
  }
}
