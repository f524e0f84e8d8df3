/*
 * Builds a pull-request report for one repository over a period of `days` days ending on a given
 * date, along with a run of earlier equal periods for comparison. `report` first turns the dates
 * into instant spans and picks the pulls that belong to the period. It then passes the full
 * history and the spans to private builders for tiles, daily and per-period trends, people,
 * attention items and feature groups. Two cut-offs on the history decide what can be shown: where
 * merge data starts and where GitHub data starts. A span before either cut-off gets nulls or empty
 * lists instead of counts. `stage` and `Span.at` judge every state at one moment, the span's end
 * or now, whichever is earlier.
 */
package com.altatix.codereview.github.week

import com.altatix.client.response.github.GitHubWeekAttention
import com.altatix.client.response.github.GitHubWeekDay
import com.altatix.client.response.github.GitHubWeekFeature
import com.altatix.client.response.github.GitHubWeekPerson
import com.altatix.client.response.github.GitHubWeekPull
import com.altatix.client.response.github.GitHubWeekResponse
import com.altatix.client.response.github.GitHubWeekTile
import com.altatix.client.response.github.GitHubWeekTrends
import com.altatix.client.response.github.GitHubWeekWindow

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

import kotlin.math.roundToInt

/**
 * The week report of a repository's pull requests, built from a [PullHistory]:
 * what merged, who authored and reviewed, and what needs attention, over several
 * equal periods ending on the day asked for.
 */
object GitHubWeek {
    /** The most periods a report covers. */
    const val WEEKS: Int = 8

    const val MAX_DAYS: Int = 92

    const val MAX_BACK_DAYS: Int = 366

    /** Days of history the periods of a report span together. */
    const val REACH_DAYS: Int = 120

    /** How long a pull may wait, or sit on requested changes, before it needs attention. */
    val STUCK: Duration = Duration.ofHours(48)

    /** Changed lines from which a pull counts as large. */
    const val LARGE_LINES: Int = 1000

    /** Open review requests from which a reviewer's queue is reported. */
    const val QUEUE: Int = 4

    /**
     * Review states that count as a reviewer's decision in `stage`. Other states are ignored, and
     * a dismissal cancels that reviewer's earlier decision.
     */
    private val DECISIONS = setOf("APPROVED", "CHANGES_REQUESTED", "DISMISSED")

    /** How many periods of the given length a report covers. */
    fun periods(days: Int): Int = (REACH_DAYS / days).coerceIn(2, WEEKS)

    /** The day a zone calls today, at a moment. */
    fun today(now: Instant, zone: ZoneId): LocalDate = now.atZone(zone).toLocalDate()

    /** Midnight of the first day of the period `back` periods before the one ending on `end`. */
    fun start(end: LocalDate, days: Int, zone: ZoneId, back: Int = 0): ZonedDateTime =
        end.minusDays(days.toLong() * (back + 1) - 1).atStartOfDay(zone)

    /** The start of the earliest period a report covers. */
    fun reach(end: LocalDate, days: Int, zone: ZoneId): Instant =
        start(end, days, zone, periods(days) - 1).toInstant()

    /**
     * Builds the response for the period of `days` days ending on `end`. `now` caps every moment
     * looked at, so a running period is judged as of now. `here` decides, for merged pulls that
     * are not local, whether their merge commit is offered; by default it never is.
     */
    fun report(
        repository: String,
        history: PullHistory,
        end: LocalDate,
        days: Int,
        now: Instant,
        zone: ZoneId,
        here: (PullRecord) -> Boolean = { false },
    ): GitHubWeekResponse {
        // With days = 7 and end on a Sunday, start subtracts 6 days, so startAt is midnight of the
        // Monday before in `zone`.
        val startAt = start(end, days, zone)
        val startInstant = startAt.toInstant()
        // The end is local midnight after the last day, taken by calendar days in the zone, so the
        // span holds whole local days even across a clock change.
        val endInstant = startAt.plusDays(days.toLong()).toInstant()
        val scope = Span(startInstant, endInstant, now)
        // A period is current while its end is still ahead of now. Past periods get notes about
        // drafts and review requests, and no queues.
        val current = scope.end > now
        // GitHub history covers a span only when it starts at or before the span's start. A null
        // `from` means no span is covered.
        val covered: (Span) -> Boolean = { s: Span -> history.from != null && history.from <= s.start }
        val merges = history.merges
        // The same rule applies to merges: merged counts are given only for spans whose start the
        // merge history reaches.
        val known: (Span) -> Boolean = { s: Span -> merges != null && merges <= s.start }
        val ready = known(scope)
        val github = covered(scope)
        val pulls = history.pulls
        // Pulls are sorted newest opened first. Pulls with no opening time sort after the rest,
        // and ties go by number, then latest merge first.
        val selected =
            when {
                // Without merge history for this period nothing is selected, and people and notes
                // are empty too.
                !ready -> emptyList()
                github ->
                    pulls.filter {
                        // A pull opened before the period that is still open at its moment is also
                        // included.
                        scope.has(it.openedAt) ||
                            scope.has(it.mergedAt) ||
                            scope.has(it.closedAt) ||
                            it.openAt(scope.at)
                    }
                else -> pulls.filter { scope.has(it.mergedAt) }
            }.sortedWith(
                compareByDescending<PullRecord> { it.openedAt }
                    .thenBy { it.number }
                    .thenByDescending { it.mergedAt },
            )

        // Each pull key gets one feature group. If two pulls share a key, the later one's group is
        // kept. `getValue` below cannot fail, since every selected pull has an entry.
        val groups = selected.associate { it.key to FeatureGroup.of(it) }

        // Each pull's stage is taken at the period's look-at moment. A pull merged after a past
        // period ended therefore shows the stage it had at that end.
        val selectedPulls =
            selected.map { pull ->
                val stage = stage(pull, scope.at)
                val featureGroup = groups.getValue(pull.key)

                // The merge commit is offered only for merged pulls that are local or that `here`
                // accepts; otherwise hitDiff is null.
                val sha =
                    pull.mergeCommit?.takeIf {
                        pull.mergedAt != null && (pull.local || here(pull))
                    }
                // firstReviewHours runs from creation to the first review, rounded to a tenth by
                // `hours`, and is null when no first review is recorded.
                GitHubWeekPull(
                    repository = pull.repository,
                    number = pull.number,
                    title = pull.title,
                    url = pull.url,
                    author = pull.author,
                    stage = stage.id,
                    since = stage.since.toString(),
                    openedAt = pull.openedAt?.toString(),
                    mergedAt = pull.mergedAt?.toString(),
                    additions = pull.additions,
                    deletions = pull.deletions,
                    featureGroup = featureGroup.key,
                    hitDiff = sha,
                    requested = pull.requested,
                    firstReviewHours = pull.firstReview?.let { hours(pull.createdAt, it.at) },
                    fromLocal = pull.local,
                )
            }

        // The periods run oldest first and end with the one matching `scope`.
        val periods = spans(end, days, zone, now)

        // Notes are dropped entirely when merge history does not reach the period.
        val notes = buildList {
            // Merge history is present but GitHub's is not, so only merges are counted for this
            // period.
            if (ready && !github) {
                add(
                    "What merged is read from this machine's Git, as of its last fetch. What " +
                        "was opened, reviewed and is waiting comes from GitHub: Refresh reads it.",
                )
            }
            if (!history.complete) {
                add(
                    "GitHub's search reads at most 1000 pull requests, and more changed in " +
                        "these weeks: the numbers are of the ones read.",
                )
            }
            // For a past period, drafts and review requests can only be read as they are now.
            if (!current) {
                add(
                    "Drafts in a past range are as they are now: GitHub keeps no record of " +
                        "when a pull request left draft.",
                )
                add(
                    "Reviews queued are known up to today only: GitHub keeps no record of " +
                        "past review requests.",
                )
            }
        }
        // Counts the periods whose start the merge history reaches.
        val readyPeriods = periods.count { known(it) }

        // People and attention receive every pull, not only `selected`, because reviews given in
        // the period and pulls open at its moment can belong to any of them.
        return GitHubWeekResponse(
            repository = repository,
            days = days,
            weeks = periods.size,
            start = startAt.toLocalDate().toString(),
            end = end.toString(),
            startMillis = scope.start.toEpochMilli(),
            endMillis = scope.end.toEpochMilli(),
            current = current,
            fetchedAt = history.fetchedAt,
            historyReady = ready,
            fromGithub = github,
            weeksReady = readyPeriods,
            loading = history.loading,
            failed = history.failed,
            pulls = selectedPulls,
            flow = flow(pulls, periods, known, covered),
            trends = trends(pulls, periods, known, covered, zone, now),
            people = if (ready) people(pulls, selected, scope, current, github) else emptyList(),
            attention = if (github) attention(pulls, scope, current) else emptyList(),
            features = if (github) features(selected, groups, scope) else emptyList(),
            notes = if (ready) notes else emptyList(),
        )
    }

    /** The stage a pull is in at a moment, from what happened before it. */
    fun stage(
        p: PullRecord,
        at: Instant,
    ): Stage {
        val merged = p.mergedAt
        // A merge must come strictly before `at`; a merge exactly at the look-at moment does not
        // count yet.
        if (merged != null && merged < at) return Stage("merged", merged)
        val closed = p.closedAt
        // Only a pull closed without merging reaches this check, since merges return above.
        if (closed != null && closed < at) return Stage("closed", closed)
        // The draft check uses the record's present draft flag and state, not anything dated. The
        // draft stage is held from creation.
        if (p.draft && p.state == "open") return Stage("draft", p.createdAt)

        // Only decisions made before `at` by someone other than the author count.
        val responses =
            p.reviews
                .filter { it.at < at && it.author != null && it.author != p.author && it.state in DECISIONS }
        // Each reviewer's latest decision stands. If that latest decision is a dismissal, the
        // reviewer drops out below.
        val latest = responses.groupBy { it.author }.map { (_, theirs) -> theirs.maxBy { it.at } }
        val standing = latest.filter { it.state != "DISMISSED" }
        // Any standing change request wins over approvals, whatever their order. If A approves at
        // 10:00 and B requests changes at 09:00, the stage is changes since 09:00.
        val changes = standing.filter { it.state == "CHANGES_REQUESTED" }.maxOfOrNull { it.at }
        if (changes != null) return Stage("changes", changes)
        val approved = standing.filter { it.state == "APPROVED" }.maxOfOrNull { it.at }
        if (approved != null) return Stage("approved", approved)
        // With no standing decision, the wait counts from the pull's creation, not from any
        // earlier review.
        return Stage("waiting", p.createdAt)
    }

    /**
     * With days = 7, 120 / 7 = 17 is capped to 8 periods; days = 30 gives 4; days = 92 gives 1,
     * raised to 2. `back` counts down from the oldest period to 0, so the list is oldest first.
     */
    private fun spans(
        end: LocalDate,
        days: Int,
        zone: ZoneId,
        now: Instant,
    ): List<Span> =
        (periods(days) - 1 downTo 0).map { back ->
            val at = start(end, days, zone, back)
            // Each span runs from local midnight to local midnight `days` later in the zone.
            Span(at.toInstant(), at.plusDays(days.toLong()).toInstant(), now)
        }

    /**
     * Five tiles, one value per period. A period the history does not cover has
     * no value.
     */
    private fun flow(
        all: List<PullRecord>,
        spans: List<Span>,
        known: (Span) -> Boolean,
        covered: (Span) -> Boolean,
    ): List<GitHubWeekTile> {
        // A period outside GitHub's history yields null, not zero, so a gap is not reported as a
        // drop.
        fun series(value: (Span) -> Double?): List<Double?> = spans.map { if (covered(it)) value(it) else null }

        fun counts(value: (Span) -> Int): List<Double?> = series { value(it).toDouble() }
        // Merged uses `known` rather than `covered`, since merges can be counted where GitHub
        // history does not reach. In the time-to-merge tile, `mergedAt!!` holds because `has` is
        // false for a null time.
        return listOf(
            GitHubWeekTile(
                key = "merged",
                format = "count",
                weeks = spans.map { s -> if (known(s)) all.count { s.has(it.mergedAt) }.toDouble() else null },
                direction = "up",
            ),
            GitHubWeekTile(
                key = "opened",
                format = "count",
                weeks = counts { all.count { p -> it.has(p.openedAt) } },
            ),
            GitHubWeekTile(
                key = "timeToMerge",
                format = "hours",
                weeks =
                    series { span ->
                        median(all.filter { span.has(it.mergedAt) }.map { pull -> hours(pull.createdAt, pull.mergedAt!!) })
                    },
                direction = "down",
            ),
            GitHubWeekTile(
                key = "firstReview",
                format = "hours",
                weeks =
                    series { span ->
                        median(
                            all.mapNotNull { pull ->
                                pull.firstReview?.let { review -> if (span.has(review.at)) hours(pull.createdAt, review.at) else null }
                            },
                        )
                    },
                direction = "down",
            ),
            // Open pulls are counted at the period's end, or now if it has not ended.
            GitHubWeekTile(
                key = "open",
                format = "count",
                weeks = counts { span -> all.count { it.openAt(span.at) } },
            ),
        )
    }

    /**
     * Builds daily counts from the first period's first day through the last period's last day,
     * plus one summary per period. `spans` is never empty, since `periods` is at least 2.
     */
    private fun trends(
        all: List<PullRecord>,
        spans: List<Span>,
        known: (Span) -> Boolean,
        covered: (Span) -> Boolean,
        zone: ZoneId,
        now: Instant,
    ): GitHubWeekTrends {
        val firstDay = spans.first().start.atZone(zone).toLocalDate()
        // Stepping one nanosecond back from the exclusive end gives the last day inside the span.
        val finalDay = spans.last().end.minusNanos(1).atZone(zone).toLocalDate()
        // Days after today are not listed, so a current period shows only the days so far.
        val lastDay = minOf(finalDay, today(now, zone))
        val days =
            generateSequence(firstDay) { it.plusDays(1) }
                .takeWhile { it <= lastDay }
                .map { day ->
                    val span = Span(day.atStartOfDay(zone).toInstant(), day.plusDays(1).atStartOfDay(zone).toInstant(), now)
                    // Days before merge history are marked uncovered and carry no counts.
                    if (!known(span)) {
                        GitHubWeekDay(
                            date = day.toString(),
                            coveredHistory = false,
                        )
                    } else {
                        // Merged is counted whenever merges are known. Opened and open need GitHub
                        // history and stay null otherwise.
                        GitHubWeekDay(
                            date = day.toString(),
                            coveredHistory = true,
                            merged = all.count { span.has(it.mergedAt) },
                            opened = if (covered(span)) all.count { span.has(it.openedAt) } else null,
                            open = if (covered(span)) all.count { it.openAt(span.at) } else null,
                        )
                    }
                }.toList()

        val windows =
            spans.map { span ->
                val from = span.start.atZone(zone).toLocalDate()
                val until = span.end.minusNanos(1).atZone(zone).toLocalDate()
                if (!known(span)) {
                    GitHubWeekWindow(
                        start = from.toString(),
                        end = until.toString(),
                        coveredHistory = false,
                    )
                } else {
                    val merged = all.filter { span.has(it.mergedAt) }
                    val github = covered(span)
                    // `mergedAt!!` holds because `merged` was filtered by `has`.
                    val waits = merged.map { hours(it.createdAt, it.mergedAt!!) }
                    GitHubWeekWindow(
                        start = from.toString(),
                        end = until.toString(),
                        coveredHistory = true,
                        merged = merged.size,
                        reviewed =
                            if (github) {
                                // A merged pull counts as reviewed only when its first review came
                                // no later than the merge. A pull first reviewed after merging is
                                // not counted.
                                merged.count { pull ->
                                    pull.firstReview?.let { it.at <= pull.mergedAt!! } == true
                                }
                            } else {
                                null
                            },
                        medianHours = if (github) median(waits) else null,
                        p90Hours = if (github) percentile(waits, 0.9) else null,
                        medianLines = median(merged.map { it.lines.toDouble() })?.roundToInt(),
                        largeCount = merged.count { it.lines >= LARGE_LINES },
                    )
                }
            }
        return GitHubWeekTrends(days = days, windows = windows)
    }

    /**
     * Builds one row per person who authored or reviewed in the period.
     */
    private fun people(
        all: List<PullRecord>,
        week: List<PullRecord>,
        scope: Span,
        current: Boolean,
        github: Boolean,
    ): List<GitHubWeekPerson> {
        // Without GitHub's history only the merged pulls are known: no reviews or waits.
        if (!github) {
            // Without GitHub history, `week` holds only pulls merged in the period, so merged and
            // authored are the same count. Bots and authorless pulls are left out, and rows sort
            // by count, then login.
            return week
                .filterNot { it.bot || it.author == null }
                .groupBy { it.author!! }
                .map { (login, theirs) ->
                    GitHubWeekPerson(
                        login = login,
                        merged = theirs.size,
                        authored = theirs.size,
                        reviews = null,
                        medianLines = median(theirs.map { it.lines.toDouble() })?.roundToInt(),
                    )
                }.sortedWith(
                    compareByDescending<GitHubWeekPerson> { it.authored }.thenBy { it.login },
                )
        }

        // Each reviewer's first review of a pull, if it was given inside the range,
        // with the hours from the pull's creation to it.
        val firsts =
            all
                .flatMap { pull ->
                    pull.reviews
                        .filter { it.author != null && it.author != pull.author }
                        .groupBy { it.author!! }
                        .mapNotNull { (reviewer, theirs) ->
                            val first = theirs.minBy { it.at }
                            // A reviewer's first review of a pull is kept only if it falls in the
                            // period. A reviewer who started earlier and reviewed again inside the
                            // period adds to reviewCount but not here.
                            if (!scope.has(first.at)) {
                                null
                            } else {
                                Triple(
                                    reviewer,
                                    pull.number,
                                    hours(pull.createdAt, first.at),
                                )
                            }
                        }
                }

        // Distinct pulls each reviewer reviewed inside the range.
        val reviewCount =
            all
                .flatMap { pull ->
                    pull.reviews
                        .filter {
                            // Several reviews of one pull by one reviewer count once, since the
                            // pull numbers are collected into a set per reviewer.
                            scope.has(it.at) &&
                                it.author != null &&
                                it.author != pull.author
                        }.map { it.author!! to pull.number }
                }.groupBy({ it.first }, { it.second })
                .mapValues { it.value.toSet().size }

        // Authored covers the person's pulls in `week`: with GitHub history, these are pulls
        // opened, merged or closed in the period, or still open at its moment. Bots are excluded
        // as authors but not as reviewers.
        val authoredBy = week.filterNot { it.bot || it.author == null }.groupBy { it.author!! }
        // Everyone who authored or reviewed in the range gets a row.
        val logins = (authoredBy.keys + reviewCount.keys).toSortedSet()
        // Review requests are read only for the current period, from pulls that are open and not
        // draft now.
        val requests = if (current) all.filter { it.openAt(scope.at) && !it.draft } else emptyList()

        // Rows sort by merged, then by distinct pulls reviewed, then by login. Queue is null for
        // past periods.
        return logins
            .map { login ->
                val authored = authoredBy[login] ?: emptyList()
                val merged = authored.filter { scope.has(it.mergedAt) }
                GitHubWeekPerson(
                    login = login,
                    merged = merged.size,
                    authored = authored.size,
                    reviews = reviewCount[login] ?: 0,
                    medianWaitHours = median(merged.map { hours(it.createdAt, it.mergedAt!!) }),
                    medianReviewHours = median(firsts.filter { it.first == login }.map { it.third }),
                    medianLines = median(authored.map { it.lines.toDouble() })?.roundToInt(),
                    queue = if (current) requests.count { login in it.requested } else null,
                )
            }.sortedWith(
                compareByDescending<GitHubWeekPerson> { it.merged }
                    .thenByDescending { it.reviews ?: 0 }
                    .thenBy { it.login },
            )
    }

    /**
     * Lists pulls that need attention at the period's moment. The result holds stuck pulls first,
     * longest held first, then large pulls, biggest first, then long review queues.
     */
    private fun attention(
        all: List<PullRecord>,
        scope: Span,
        current: Boolean,
    ): List<GitHubWeekAttention> {
        // Only pulls open at the look-at moment are considered.
        val open = all.filter { it.openAt(scope.at) }
        val stuck =
            open
                .mapNotNull { pull ->
                    val stage = stage(pull, scope.at)
                    // held is rounded to a tenth. 95 minutes gives 95 / 6 = 15.83, rounded to 16,
                    // so 1.6 hours; `toMinutes` drops any seconds first.
                    val held = hours(stage.since, scope.at)
                    // Only the pull's latest commit time is kept. The stalled check treats a
                    // commit at or before the change request, or at or after the look-at moment,
                    // as no reply.
                    val last = pull.lastCommitAt
                    // Draft, approved, merged and closed stages are never stuck. A pull waiting
                    // since Monday 09:00 and looked at Wednesday 09:00 is exactly 48 hours and
                    // counts.
                    when {
                        stage.id == "waiting" && Duration.between(stage.since, scope.at) >= STUCK ->
                            GitHubWeekAttention("waiting", pull.repository, pull.number, hours = held)
                        // Changes were asked, and no commit came between then and the moment looked at.
                        stage.id == "changes" &&
                            Duration.between(stage.since, scope.at) >= STUCK &&
                            (last == null || last <= stage.since || last >= scope.at) ->
                            GitHubWeekAttention("stalled", pull.repository, pull.number, hours = held)
                        else -> null
                    }
                }.sortedByDescending { it.hours }
        // Large pulls are open, not draft, and have at least 1000 changed lines, biggest first.
        val large =
            open
                .filter { !it.draft && it.lines >= LARGE_LINES }
                .sortedByDescending { it.lines }
                .map {
                    GitHubWeekAttention(
                        "large",
                        it.repository,
                        it.number,
                        count = it.lines,
                    )
                }

        // Past review requests are not kept, so queues are counted for the current range only.
        val queues =
            if (!current) {
                emptyList()
            } else {
                // A login requested on four or more open, non-draft pulls is reported, most
                // requests first, with ties by login.
                open
                    .filter { !it.draft }
                    .flatMap { it.requested }
                    .groupingBy { it }
                    .eachCount()
                    .filter { it.value >= QUEUE }
                    .entries
                    .sortedWith(
                        compareByDescending<Map.Entry<String, Int>> { it.value }
                            .thenBy { it.key },
                    )
                    .map { GitHubWeekAttention("queue", login = it.key, count = it.value) }
            }
        return stuck + large + queues
    }

    /**
     * Groups the period's pulls by feature. A group is listed only if one of its pulls was merged
     * or created in the period, so a group made only of pulls opened earlier and still open is
     * dropped.
     */
    private fun features(
        week: List<PullRecord>,
        groups: Map<String, FeatureGroup>,
        scope: Span,
    ): List<GitHubWeekFeature> =
        week
            .groupBy { groups.getValue(it.key) }
            .filter { (_, pulls) -> pulls.any { scope.has(it.mergedAt) || scope.has(it.createdAt) } }
            .map { (group, pulls) ->
                val merged = pulls.count { scope.has(it.mergedAt) }
                // Open is counted at the look-at moment, the same moment the stages use.
                val open = pulls.count { it.openAt(scope.at) }
                // The other group is always "other". Otherwise, a group with merges and nothing
                // open is done, one with merges and something open is in progress, and one with no
                // merges is started.
                val status =
                    when {
                        group == FeatureGroup.OTHER -> "other"
                        open == 0 && merged > 0 -> "done"
                        merged > 0 -> "progress"
                        else -> "started"
                    }
                // Authors skip bots and repeats, keeping the order in which they first appear.
                GitHubWeekFeature(
                    group = group.key,
                    label = group.name,
                    source = group.source,
                    status = status,
                    merged = merged,
                    open = open,
                    pulls = pulls.map { it.number },
                    authors = pulls.filter { !it.bot }.mapNotNull { it.author }.distinct(),
                )
            }.sortedWith(
                // Done first, then in progress, then started, then the rest.
                compareBy<GitHubWeekFeature> { STATUS_ORDER.indexOf(it.status) }
                    .thenByDescending { it.merged }
                    .thenByDescending { it.open }
                    .thenBy { it.label },
            )

    /**
     * The position of each status in this list is the sort key for features.
     */
    internal val STATUS_ORDER = listOf("done", "progress", "started", "other")

    /** A pull's stage at a moment, and since when it holds. */
    data class Stage(
        val id: String,
        val since: Instant,
    )

    /**
     * A half-open interval from start to end, with the moment at which states inside it are
     * judged.
     */
    private class Span(
        val start: Instant,
        val end: Instant,
        now: Instant,
    ) {
        // The moment the span is looked at: its end, or now if that is earlier.
        val at: Instant = if (end > now) now else end

        // A null time is never inside. A time equal to `end` belongs to the next span.
        fun has(t: Instant?): Boolean = t != null && t >= start && t < end
    }

    /** Hours between two moments, to one decimal. */
    fun hours(
        from: Instant,
        to: Instant,
    ): Double = (Duration.between(from, to).toMinutes() / 6.0).roundToInt() / 10.0

    /** The nearest-rank percentile of the values. */
    fun percentile(
        values: List<Double>,
        share: Double,
    ): Double? {
        if (values.isEmpty()) return null
        val sorted = values.sorted()
        // With five values and share 0.9, ceil(4.5) = 5, so rank 4, the largest value. The clamp
        // keeps a share of 0 on the first value.
        val rank = kotlin.math.ceil(share * sorted.size).toInt() - 1
        return sorted[rank.coerceIn(0, sorted.lastIndex)]
    }

    /**
     * Returns the median rounded to one decimal, or null when there are no values.
     */
    fun median(values: List<Double>): Double? {
        if (values.isEmpty()) return null
        val sorted = values.sorted()
        val mid = sorted.size / 2
        // [1, 2, 4, 10] gives (2 + 4) / 2 = 3.0. An odd count takes the middle value.
        val value = if (sorted.size % 2 == 1) sorted[mid] else (sorted[mid - 1] + sorted[mid]) / 2
        // A median of 1.625 becomes 16.25, rounded to 16, so 1.6.
        return (value * 10).roundToInt() / 10.0
    }
}
