package com.altatix.codereview.github.retro

import com.altatix.ai.AiModels
import com.altatix.ai.ModelJson
import com.altatix.ai.UntrustedData
import com.altatix.client.response.github.RetroPoint
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import tools.jackson.databind.JsonNode

/**
 * Writes the retro as strict JSON — the lists that were asked for, each point citing the
 * patterns it rests on. Points that cite no known pattern are dropped.
 */
class RetroWriter(private val models: AiModels) {

  companion object {
    const val PURPOSE = "delivery-retro"

    /** The writable lists, in display order. */
    val PARTS = listOf("well", "notWell", "insights", "actions")
    private const val MAX_POINTS = 6

    private const val MAX_TITLE = 160
    private const val MAX_TEXT = 800

    private val SYSTEM = """
        You run a short retrospective on a team's pull requests over a window of days. You are given patterns counted from the data
        (T ids), then the data itself: the flow by window (M), people (P), features (F) and every pull request (R followed by its
        number). Read the data through the patterns: every point you make must rest on at least one pattern and cite it.

        Answer with JSON only, holding the lists you are asked for:
        {"well":[{"title":"<up to 8 words>","detail":"<one or two sentences>","cites":["T1","R2165"]}],
         "notWell":[{"title":"…","detail":"…","cites":["T2"]}],
         "insights":[{"title":"…","detail":"<what the patterns mean together>","why":"<the likely cause, from the data>","cites":["T2","T4","P1"]}],
         "actions":[{"title":"<an imperative, up to 8 words>","detail":"<the concrete step and what it should change>","owner":"<a login from People, or omit>","cites":["T3"]}]}
        - well: what went well. notWell: what did not. insights: what the patterns mean together, each with why it happens.
          actions: small, checkable steps for the next window (a review rota, splitting large pull requests, a time limit for first review).
        - 1 to 4 points in each list asked for, the most important first.
        - cites: ids copied exactly from the input, at least one T id each. A point that cites no T id is dropped.
        - Describe the work and the process, not people's worth: no praise or blame of a person, no guesses about effort or hours.
        - Use numbers only as the input states them. Name pull requests as #number and people by login. Never write an id in prose.
        - Plain words. No markup.
    """.trimIndent() + "\n\n" + UntrustedData.POLICY

    /**
     * Parse and ground one reply — the listed parts ([PARTS] for the full brief, or only the
     * sections the user asked for). Null when the reply isn't JSON or grounds nothing.
     */
    fun read(
        reply: String,
        digest: WeekDigest,
        parts: List<String> = PARTS,
    ): Map<String, List<RetroPoint>>? {
      val json = ModelJson.read(reply) ?: return null
      val written =
          parts.associateWith { part ->
            ModelJson.array(json, part)
                .mapNotNull { point(it, digest, why = part == "insights", owner = part == "actions") }
                .distinctBy { it.title.lowercase() }
                .take(MAX_POINTS)
          }
      return written.takeIf { it.values.any { list -> list.isNotEmpty() } }
    }

    private fun point(
        node: JsonNode,
        digest: WeekDigest,
        why: Boolean,
        owner: Boolean,
    ): RetroPoint? {
      val title =
          ModelJson.string(node, "title")?.trim()?.takeIf { it.isNotEmpty() && it.length <= MAX_TITLE }
              ?: return null
      val detail =
          ModelJson.string(node, "detail")?.trim()?.takeIf { it.isNotEmpty() && it.length <= MAX_TEXT }
              ?: return null
      val because =
          if (!why) null
          else ModelJson.string(node, "why")?.trim()?.takeIf { it.isNotEmpty() && it.length <= MAX_TEXT }
              ?: return null
      // A point must cite at least one T id.
      val cites = ModelJson.strings(node, "cites").map { it.trim().uppercase() }.distinct()
      val patterns = cites.filter { it in digest.patternIds }
      if (patterns.isEmpty()) return null
      // The owner is kept only when it is a login the digest knows.
      val who =
          if (!owner) null
          else ModelJson.string(node, "owner")?.trim()?.removePrefix("@")?.takeIf {
                it in digest.people.values
              }
      // Link back to the pull requests and people the point cites.
      return RetroPoint(
          title,
          detail,
          because,
          who,
          patterns,
          cites.mapNotNull { digest.pulls[it] },
          cites.mapNotNull { digest.people[it] },
      )
    }
  }

  /** Null when the model reply can't be grounded. */
  suspend fun write(
      digest: WeekDigest,
      parts: List<String> = PARTS,
  ): Map<String, List<RetroPoint>>? {
    val asked = parts.filter { it in PARTS }.ifEmpty { PARTS }
    val only = "Write only these lists: ${asked.joinToString(", ")}. Leave every other list out.\n\n"
    val request =
        ChatRequest.builder()
            .messages(
                SystemMessage.from(SYSTEM),
                UserMessage.from(
                    only + UntrustedData.fence(digest.text, "pull-request-data"),
                ),
            )
            .build()
    val reply = models.chat(PURPOSE, request).aiMessage().text().orEmpty()
    return read(reply, digest, asked)
  }
}
