package com.altatix.codereview.github.retro

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.cache.CacheRegistry
import com.altatix.cache.MemoryCache
import com.altatix.cache.MemoryPolicy
import com.altatix.client.response.github.DeliveryRetroResponse
import com.altatix.client.response.github.GitHubWeekResponse
import com.altatix.client.response.github.RetroPart
import com.altatix.client.response.github.RetroPoint
import com.altatix.codereview.CodeReviewException
import com.altatix.notification.Link
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

/**
 * The AI delivery reading of a GitHub window, written section by section. Written sections are kept
 * in memory and reported as stale once the window's numbers no longer match the ones they were
 * written from.
 */
class DeliveryRetros(
    private val week: suspend (LocalDate?, Int) -> GitHubWeekResponse,
    private val models: AiModels?,
    scope: CoroutineScope,
    private val notifier: Notifier = Notifier.NONE,
    private val root: () -> String? = { null },
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val kept = MemoryCache<String, Kept>(scope, MemoryPolicy(maxEntries = KEPT, idle = IDLE))

    /** A written section, with the hash of the digest it was written from and when it was written. */
    internal class Kept(
        val hash: String,
        val points: List<RetroPoint>,
        val at: Long,
    )

    fun registerCaches(registry: CacheRegistry) {
        registry.register(CACHE, kept)
    }

    suspend fun retro(end: LocalDate?, days: Int): DeliveryRetroResponse =
        answer(digest(end, days))

    /**
     * Writes the asked sections (all of them when none are named), replaces what was kept for them,
     * and answers with the whole reading.
     */
    suspend fun write(
        end: LocalDate?,
        days: Int,
        parts: List<String> = emptyList(),
    ): DeliveryRetroResponse {
        val unknown = parts.firstOrNull { it !in RetroWriter.PARTS }
        if (unknown != null) throw CodeReviewException(
            "DELIVERY_PART",
            "No such section: $unknown. The sections are ${RetroWriter.PARTS.joinToString(", ")}.",
        )

        val ai = models?.takeIf { it.settings.available }
            ?: throw AiFailure("AI_OFF", "Set up AI in Settings to read this window.")

        val digest = digest(end, days)
        val asked = parts.distinct().ifEmpty { RetroWriter.PARTS }
        val written = notifier.during(
            Work("delivery-retro", "Delivery reading", root(), Link.productivity()),
            { done(asked.size.toString() + " of the reading's sections written.") },
        ) {
            RetroWriter(ai).write(digest, asked)
        } ?: throw CodeReviewException(
            "DELIVERY_UNREADABLE",
            "The reading did not hold up against the numbers. Try again.",
            status = 502,
        )

        val at = clock()
        written.forEach { (part, points) ->
            val key = key(digest.week, part)
            kept.invalidate(key)
            kept.get(key) { Kept(digest.hash, points, at) }
        }
        return answer(digest)
    }

    /** The window and its patterns; refused while the window has not been read from GitHub. */
    private suspend fun digest(end: LocalDate?, days: Int): WeekDigest {
        val window = week(end, days)
        if (!window.historyReady || !window.fromGithub) throw CodeReviewException(
            "DELIVERY_READING",
            "These days are still being read from GitHub.",
            status = 409,
        )
        return WeekDigest(window, WeekPatterns.of(window))
    }

    private fun answer(digest: WeekDigest): DeliveryRetroResponse {
        val w = digest.week
        val parts = RetroWriter.PARTS.map { part ->
            val kept = kept.peek(key(w, part))
                ?: return@map RetroPart(part, status = "none")
            RetroPart(
                part = part,
                status = if (kept.hash == digest.hash) "ready" else "stale",
                points = kept.points,
                writtenAt = kept.at,
            )
        }

        return DeliveryRetroResponse(
            start = w.start,
            end = w.end,
            patterns = digest.patterns,
            aiEnabled = models?.settings?.available ?: false,
            parts = parts,
        )
    }

    private fun key(w: GitHubWeekResponse, part: String) =
        "${root().orEmpty()}|${w.repository}|${w.start}|${w.end}|$part"

    companion object {
        /** How long a kept section may go unread before it is dropped. */
        private val IDLE: Duration = Duration.ofHours(12)

        /** Most sections kept at once. */
        private const val KEPT: Long = 256

        /** Name the kept sections are registered under. */
        const val CACHE = "delivery-readings"
    }
}
