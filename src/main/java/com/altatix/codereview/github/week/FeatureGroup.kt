package com.altatix.codereview.github.week

import java.util.Locale

/**
 * A body of work that happens to ship together in one PR.
 *
 * Each shipped PR is assigned a [FeatureGroup] from the signal it actually carries, in
 * descending order of reliability.
 */
data class FeatureGroup(
    /** Stable identity – two PRs belong together iff their keys match. Namespaced so a milestone
     *  never collides with a label that happens to share its name. */
    val key: String,
    /** Display name, already cased for humans. */
    val name: String,
    /** Which signal produced this grouping. */
    val source: String,
) {
    companion object {

        val OTHER = FeatureGroup(key = "other", name = "Other changes", source = "other")

        /**
         * Labels / conventional-commit types that state *how* something shipped, not *what it is*.
         */
        private val GENERIC_LABELS = setOf(
            // conventional-commit types –
            "feat", "feature", "features", "fix", "fixes", "bugfix", "hotfix", "bug",
            "chore", "docs", "doc", "documentation", "test", "tests",
            "refactor", "refactoring", "ci", "build", "perf", "performance",
            "style", "revert", "wip", "draft", "release", "deps", "dependencies", "bump",
            "security", "cleanup", "typo", "merge", "update", "add", "remove",
            // GitHub defaults –
            "enhancement", "good first issue", "help wanted", "wontfix", "won't fix",
            "duplicate", "invalid", "question",
            // review / process –
            "do not merge", "dnm", "breaking", "breaking change", "needs review",
            "ready for review", "on hold", "blocked",
            // semver / sizing –
            "major", "minor", "patch", "skip changelog", "no changelog", "skip-changelog",
            // automation –
            "automerge", "dependabot", "renovate",
            // languages / stacks / areas –
            "javascript", "typescript", "java", "kotlin", "python", "go", "rust", "ruby",
            "github_actions", "docker", "frontend", "backend", "ui", "api", "infra",
            // debt / triage state –
            "tech debt", "tech-debt", "stale", "urgent", "critical",
        )

        /**
         * Label *prefixes* (`size:large`, `priority/p1`, `type: bug`).
         */
        private val GENERIC_PREFIXES = listOf(
            "size", "priority", "prio", "type", "status", "kind", "triage", "needs",
            "release", "version", "semver", "changelog", "lang", "effort",
        )

        private val PRIORITY = Regex("^p[0-4]$")

        /** `[PROJ-712]: message` and the bare `PROJ-712 - message`, at the start of a title. */
        private val TITLE_TICKET = Regex("^\\[?([A-Z][A-Z0-9]{1,9}-\\d{1,6})]?[:\\s]")

        /** `feat/PROJ-712-oauth-callback`, `PROJ-712/fix-thing`, `update/PROJ-1040-cards`. */
        private val BRANCH_TICKET = Regex("(?:^|/)([A-Za-z][A-Za-z0-9]{1,9}-\\d{1,6})(?:[-_/]|\$)")

        /** `UTF-8`, `IPV-6`, `SHA-256`, `ARM-64`, `PART-1` … are version/number *tokens*, not
         *  tickets. Compared on the part before the dash, any case. */
        private val NOT_TICKETS = setOf(
            "UTF", "SHA", "MD", "HTTP", "ISO", "TLS", "SSL", "IPV", "ES", "ECMA",
            "X", "ARM", "PY", "PYTHON", "JAVA", "NODE", "JDK", "V", "OAUTH", "H",
            "BASE", "PR", "PULL", "MR", "RELEASE", "RC", "FIX", "HOTFIX", "BUGFIX",
            "BUG", "FEAT", "FEATURE", "ISSUE", "ISSUES", "GH", "TASK", "TICKET",
            "STORY", "BRANCH", "PATCH", "BUMP", "UPDATE", "WIP", "DRAFT", "TEST",
            "TMP", "TEMP", "CHORE", "DOCS", "BACKPORT", "REVERT", "PART", "STEP",
            "PHASE", "SPRINT", "WEEK",
        )

        /** `feat(checkout): …`, `chore(ci-runner): …`. The scope is the work area. */
        private val CONVENTIONAL = Regex("^(\\w+)(?:\\(([^)]{1,40})\\))?!?:\\s*\\S")

        /** `[Checkout] Tighten the payment DROP POINT`. */
        private val BRACKET = Regex("^\\[([^\\]]{2,30})]\\s*\\S")

        /** `Docker: replace kaniko with docker buildx …`, `Editor: fix the diff render …`.
         *  A named area followed by a colon is a subsystem even without conventional-commit
         *  discipline behind it. */
        private val PREFIX = Regex("^([^:\\[\\]()\"'`]{2,40}):\\s+\\S")

        /** `feat/markdown-editor/live-preview` → the area `markdown-editor`. */
        private val BRANCH_AREA = Regex("^(?:feat|feature|features|epic)/([^/]+)/.+", RegexOption.IGNORE_CASE)

        fun of(pull: PullRecord): FeatureGroup {
            pull.milestone?.takeIf { it.isNotBlank() }?.let {
                return FeatureGroup("milestone:${it.lowercase()}", it.trim(), "milestone")
            }

            // A ticket is the strongest identity there is – two PRs against one ticket always
            // ship one feature, whatever their titles and labels look like.
            ticket(pull)?.let { return FeatureGroup("ticket:$it", it, "ticket") }

            pull.labels.firstOrNull { !generic(it) }?.let {
                return FeatureGroup("label:${it.lowercase()}", it, "label")
            }

            // Structured title prefixes – `[Checkout] …`, `Docker: …`, `feat(checkout): …`.
            titleScope(pull.title)?.let {
                return FeatureGroup("title:${it.lowercase()}", it, "title")
            }

            val cause = pull.closes.minByOrNull { it.number }
            cause?.let { i ->
                titleScope(i.title)?.let {
                    return FeatureGroup("title:${it.lowercase()}", it, "issue")
                }
            }

            BRANCH_AREA.find(pull.headRef)?.let { m ->
                val area = m.groupValues[1]
                return FeatureGroup("branch:${area.lowercase()}", humanize(area), "branch")
            }

            // Last resort: group by the lowest-numbered issue the PR closes.
            cause?.let { return FeatureGroup("issue:${it.number}", it.title.ifBlank { "Issue #${it.number}" }, "issue") }

            return OTHER
        }

        /** `PROJ-712` from the title first, then from the branch name (which may be lowercased,
         *  so the match is uppercased). */
        fun ticket(pull: PullRecord): String? = listOfNotNull(
            TITLE_TICKET.find(pull.title.trim()),
            BRANCH_TICKET.find(pull.headRef),
        )
            .map { it.groupValues[1].uppercase() }
            .firstOrNull { it.substringBefore('-') !in NOT_TICKETS }

        /** True for labels/prefixes that state *how* something shipped, not *what* it is. */
        fun generic(label: String): Boolean {
            val l = label.trim().lowercase()

            return l in GENERIC_LABELS
                || PRIORITY.matches(l)
                || GENERIC_PREFIXES.any { p -> l == p || (l.startsWith(p) && l.getOrNull(p.length) in SEPARATORS) }
        }

        /** ` : / - _ .` – the characters a prefix/scope is split from its body with. */
        private val SEPARATORS = setOf(':', '/', '-', ' ', '_', '.')

        /**
         * The subsystem a title opens with, or null when it does not state one. Position and shape
         * carry all the signal – these are the forms engineers write scopes in.
         */
        fun titleScope(title: String): String? {
            val t = title.trim()

            CONVENTIONAL.find(t)?.let { m ->
                val type = m.groupValues[1].lowercase()
                val scope = m.groupValues[2].trim()

                // A scope that names the work area is the grouping. With a known type and no
                // scope, never fall through – `feat: add Payment cards` describes content, and the
                // fallbacks below would turn "Payment" into a feature.
                if (scope.isNotEmpty() && type in KINDS) return humanize(scope)
                if (type in KINDS) return null
            }

            BRACKET.find(t)?.let { m ->
                val s = m.groupValues[1].trim()
                if (s.lowercase() !in KINDS) return humanize(s)
            }

            PREFIX.find(t)?.let { m ->
                val scope = m.groupValues[1].trim()

                // Four words at most – a colon further into a sentence is not a label.
                if (scope.split("\\s+".toRegex()).size <= 4) {
                    val s = scope.lowercase()

                    // Excluded by position: `Merge branch 'x'` and `Revert "…"` are whole-line.
                    // Conventional-commit *types* without a scope carry no information.
                    if (s !in KINDS
                        && !scope.startsWith("Merge ", ignoreCase = true)
                        && !scope.startsWith("Revert", ignoreCase = true)
                    ) return humanize(scope)
                }
            }

            return null
        }

        /**
         * Work-area names come out of branches and labels lowercased and dash/underscore-joined,
         * and read like that in a goal line ("devops · …"). If anyone at all wrote it with a
         * capital letter they meant it that way – GIF, JWT are acronyms, and lowering
         * them would change what the team types.
         */
        fun humanize(name: String): String {
            val spaced = name.trim().replace(Regex("[-_]+"), " ").replace(Regex("\\s+"), " ")
            if (spaced.any(Char::isUpperCase)) return spaced
            return spaced.replaceFirstChar(Char::uppercaseChar)
        }

        private val KINDS = setOf(
            "feat", "feature", "features", "fix", "fixes", "bugfix", "hotfix", "bug",
            "chore", "docs", "doc", "documentation", "test", "tests",
            "refactor", "refactoring", "ci", "build", "perf", "performance",
            "style", "revert", "wip", "draft", "release", "deps", "dependencies", "bump",
            "security", "cleanup", "typo", "merge", "update", "add", "remove",
        )
    }
}
