/*
 * Defines six review skills as ReviewSkill values and exposes them through the catalog's all list.
 * Each skill pairs an id and description with the tool names it uses, a playbook given as trimmed
 * multi-line text, and an appliesTo predicate over the review's context. Three predicates always
 * return true. The others read the context's lenses, persona, paths, strictness and analysis flag.
 */
package com.altatix.codereview.skill

import com.altatix.codereview.reviewer.Strictness

/**
 * The skills behind the review, each selected per review by its own
 * [ReviewSkill.appliesTo].
 */
object ReviewSkills : ReviewSkillCatalog {
    /**
     * Selected for every review, since its predicate ignores the context. The backticked names in
     * the playbook are tool names, so renaming a tool means changing both the playbook text and
     * the tools list.
     */
    val IMPACT = ReviewSkill(
        id = "impact",
        description = "who depends on the changed code, and whether a concern holds for them",
        tools = listOf("describe_impact", "find_references", "find_symbol", "read_code", "describe_class"),
        playbook = """
            Before a blocker or a concern about a changed function, establish its blast radius and try to disprove the concern:
            1. The prompt's context section lists each changed function's callers from the index. For the whole change at once, `describe_impact`: the files that call into what changed, three calls away, and the tests that reach it. For one caller that matters, or a function neither lists, `find_references` direction=callers.
            2. Read the caller lines that matter (`read_code`): is there a guard, a null check, a retry, a transaction that makes it safe?
            3. If the code shows the concern does not hold, drop it. If you could not establish it, make it a question and say what you could not find.
            4. A changed signature, return value or thrown exception: check every caller still handles it.
        """.trimIndent(),
        appliesTo = { true },
    )

    val HISTORY = ReviewSkill(
        id = "history",
        description = "both revisions of a changed function, and why the lines around it are as they are",
        tools = listOf("read_change", "git_history"),
        playbook = """
            The cases list what changed structurally. For a case shown without code, `read_change` with its case_id (and the
            range's base and head) gives both revisions of each changed function: read it before commenting on that case.
            Before calling an odd line a mistake (a strange guard, a magic number, a check that looks redundant), `git_history`
            with its path and lines: the commit that wrote it may say why. A change that removes something a past commit
            added on purpose is worth a comment that names that commit.
        """.trimIndent(),
        appliesTo = { true },
    )

    /**
     * Unconditional as well. trimIndent strips the common leading whitespace, so the numbered
     * steps start at column zero.
     */
    val TESTS = ReviewSkill(
        id = "tests",
        description = "whether changed behavior is pinned by a test",
        tools = listOf("find_tests", "read_code", "search_code"),
        playbook = """
            For each behavior change:
            1. `find_tests` with the changed file (or the class/function name): the tests that exercise it.
            2. Read the relevant test: does any assertion fail without this change? A test that only calls the code pins nothing.
            3. Only after looking, say a test is missing, and name the case it should cover (the edge, the error path).
            4. In changed tests: weak assertions, sleeps, real clocks or network, a test switched off.
        """.trimIndent(),
        appliesTo = { true },
    )

    /**
     * Chosen when any one of four checks holds: the security lens, the security-hawk persona, a
     * path matching SENSITIVE, or a strictness of STRICT or above. For example, a review at lower
     * strictness with neither lens nor persona skips this skill for src/ui/Button.kt. The same
     * review selects it for src/api/LoginController.kt, because that path contains login.
     */
    val SECURITY = ReviewSkill(
        id = "security",
        description = "untrusted input traced to where it is used",
        tools = listOf("find_references", "read_code", "search_code"),
        playbook = """
            For each new input the change reads (request parameters, headers, files, messages, environment):
            1. Follow it to where it is used: a query, a shell command, a path, HTML, a redirect, a deserializer. Use `find_references` and `read_code`.
            2. Check what stands between: validation, an allow-list, a parameterized query, escaping, an authorization check before the action.
            3. A missing or reordered authorization check is a blocker; say which caller reaches the action without it.
            4. Secrets or personal data written to logs, errors or responses.
        """.trimIndent(),
        appliesTo = { c ->
            c.lens("security") || c.persona("security-hawk") || c.paths.any { SENSITIVE.containsMatchIn(it) } || c.strictness.atLeast(Strictness.STRICT)
        },
    )

    /**
     * Selected at STRICT or above, or by the design-patterns, readability or api-design lens, or
     * by the staff-engineer persona. It never looks at paths, so sensitive file names alone do not
     * bring it in.
     */
    val CONVENTIONS = ReviewSkill(
        id = "conventions",
        description = "the codebase's own way of doing the same thing",
        tools = listOf("search_code", "outline_file", "find_symbol"),
        playbook = """
            Before calling something inconsistent or suggesting a design:
            1. Find a sibling that does the same job (`search_code`, `outline_file` on a neighbouring file): how does the codebase name, wrap errors, log, inject dependencies, test?
            2. Point at that sibling by path in the comment. A convention you cannot show is a preference; leave it out.
        """.trimIndent(),
        appliesTo = { c ->
            c.strictness.atLeast(Strictness.STRICT) || c.lens("design-patterns") || c.lens("readability") ||
                c.lens("api-design") || c.persona("staff-engineer")
        },
    )

    /**
     * Follows the context's analysis flag alone, whatever the strictness, lens or persona.
     */
    val STATIC_ANALYSIS = ReviewSkill(
        id = "static-analysis",
        description = "what the static analyzers running beside you found",
        tools = listOf("static_findings"),
        playbook = """
            Analyzers run over the change while you review; their findings are added to the draft on their own, on lines you do not comment on.
            1. `static_findings` for a file you are about to review: what they flagged there.
            2. A finding that is a real problem in context: comment on that line yourself, with the consequence the analyzer cannot see. Yours replaces it.
            3. A finding that is wrong in context (a test fixture, a checked value): leave it alone; the reviewer will dismiss it. Do not repeat a finding in other words.
        """.trimIndent(),
        appliesTo = { it.analysis },
    )

    /**
     * Overrides the catalog's list, so a skill declared above but left out here is not part of
     * all. Its order is the order of all.
     */
    override val all: List<ReviewSkill> = listOf(IMPACT, HISTORY, TESTS, SECURITY, CONVENTIONS, STATIC_ANALYSIS)

    /**
     * Matched with containsMatchIn, so any substring of a path counts, and (?i) ignores case. Both
     * src/Auth/Handler.kt and docs/author.md match auth. SECURITY's lambda reads this field only
     * when it is invoked, so declaring it after all works as long as no predicate runs while the
     * object initializes.
     */
    private val SENSITIVE = Regex(
        "(?i)(auth|login|session|token|password|secret|crypto|permission|acl|security|payment|billing)",
    )
}
