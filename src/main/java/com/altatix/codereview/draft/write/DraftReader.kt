package com.altatix.codereview.draft.write

import com.altatix.ai.ModelJson
import com.altatix.client.Json
import com.altatix.codereview.CodeReviewException

/**
 * Reads the model's structured review out of its raw output.
 *
 * When whole-document binding fails, the leading fields are lifted back out and each comment is bound
 * on its own, keeping those that read. If nothing can be recovered, the read fails with an error.
 */
object DraftReader {
    fun parse(reply: String): DraftedReview {
        val text = ModelJson.objectIn(reply)
            ?: throw CodeReviewException(
                "DRAFT_UNREADABLE",
                "The model did not answer with a review. Try drafting again.",
                502,
            )
        runCatching {
            Json.mapper.readValue(text, DraftedReview::class.java)
        }.getOrNull()?.let { return it }

        // The whole document did not bind, so lift the fields back out one by one.
        return salvage(reply.substring(reply.indexOf('{')))
            ?: throw CodeReviewException(
                "DRAFT_UNREADABLE",
                "The model's review could not be read. Try drafting again.",
                502,
            )
    }

    private fun salvage(text: String): DraftedReview? {
        val summary = Regex("\"summary\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
            .find(text)?.groupValues?.get(1)
            ?.let { encoded ->
                runCatching {
                    Json.mapper.readValue("\"$encoded\"", String::class.java)
                }.getOrNull()
            }
        val verdict = Regex("\"verdict\"\\s*:\\s*\"(\\w+)\"")
            .find(text)?.groupValues?.get(1) ?: "comment"

        val comments = ArrayList<DraftedComment>()
        val listAt = text.indexOf("\"comments\"")
        val open = if (listAt >= 0) text.indexOf('[', listAt) else -1
        if (open >= 0) {
            // Scan the comments array and bind each top-level object on its own.
            var depth = 0
            var start = -1
            var inString = false
            var escaped = false
            for (i in (open + 1) until text.length) {
                val c = text[i]
                when {
                    escaped -> escaped = false
                    inString && c == '\\' -> escaped = true
                    c == '"' -> inString = !inString
                    inString -> {}
                    c == '{' -> {
                        if (depth == 0) start = i
                        depth++
                    }

                    c == '}' && depth > 0 -> {
                        if (--depth == 0 && start >= 0) {
                            runCatching {
                                Json.mapper.readValue(text.substring(start, i + 1), DraftedComment::class.java)
                            }.getOrNull()?.let(comments::add)
                        }
                    }

                    c == ']' && depth == 0 -> break
                }
            }
        }

        if (summary == null && comments.isEmpty()) return null
        return DraftedReview(summary.orEmpty(), verdict, comments, salvaged = true)
    }
}
