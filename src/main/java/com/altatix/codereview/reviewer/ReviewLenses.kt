/*
 * Defines a fixed, ordered catalog of fourteen review lenses, each built from an id, a display
 * label, a one-line summary and a longer checklist of what to look for. The ALL list is built
 * first, and a map keyed by id is then derived from it once, when the object initializes. Lookup
 * by id runs through that map: each requested id is trimmed, lowercased and stripped of one
 * leading "@", duplicates are removed, and ids with no matching lens are dropped. The result
 * follows the order of first appearance in the request, not catalog order. For example,
 * ["@Security", " security", "ui", "nope"] normalizes to ["security", "security", "ui", "nope"],
 * dedupes to ["security", "ui", "nope"], and resolves to the security and ui lenses.
 */
package com.altatix.codereview.reviewer

/**
 * The fixed catalog of review lenses.
 *
 * Lens IDs are short, lowercase, kebab-case slugs.
 */
object ReviewLenses : LensCatalog {
  /** All lenses, in catalog order. */
  val ALL: List<ReviewLens> =
    listOf(
      ReviewLens(
        "correctness",
        "Correctness",
        "Wrong conditions, off-by-one, null and empty cases, broken invariants",
        "Conditions and comparisons that are inverted or off by one; null, empty " +
          "and missing values; wrong return values or early returns; state left " +
          "half-updated; behavior that no longer matches the function's name or " +
          "callers' expectations.",
      ),
      ReviewLens(
        "edge-cases",
        "Edge cases",
        "Boundaries, empty and huge inputs, time zones, encodings",
        "Boundary values (0, 1, max, negative), empty and very large collections, " +
          "duplicate keys, unicode and encodings, time zones and daylight saving, " +
          "rounding, locale.",
      ),
      ReviewLens(
        "error-handling",
        "Error handling",
        "Swallowed exceptions, missing cleanup, retries, messages",
        "Exceptions swallowed or turned into silent defaults; resources not closed " +
          "on failure; partial writes without rollback; retries without backoff or " +
          "idempotency; error messages that leak internals or say nothing useful.",
      ),
      ReviewLens(
        "security",
        "Security",
        "Injection, authorization, secrets, unsafe input",
        "Injection (SQL, shell, path traversal, template); missing or reordered " +
          "authentication and authorization checks; secrets or personal data in " +
          "code, logs or responses; unsafe deserialization; SSRF and unvalidated " +
          "URLs; weak crypto or randomness.",
      ),
      ReviewLens(
        "concurrency",
        "Concurrency",
        "Races, shared state, locks, ordering, idempotency",
        "Shared mutable state without synchronization; check-then-act races; lock " +
          "ordering and deadlocks; async work whose order or completion is " +
          "assumed; handlers that are not idempotent under retries or duplicate " +
          "delivery.",
      ),
      ReviewLens(
        "performance",
        "Performance",
        "N+1 queries, hot loops, unbounded growth, pagination",
        "Queries or calls inside loops (N+1); repeated work that could be hoisted " +
          "or cached; unbounded collections, caches or result sets; missing " +
          "pagination, limits or timeouts; blocking calls on hot or async paths.",
      ),
      ReviewLens(
        "tests",
        "Tests",
        "Is changed behavior covered? Missing negative cases, flaky patterns",
        "Changed or new behavior with no test that would fail without it; tests " +
          "that assert little; missing negative and edge cases; sleeps, real " +
          "clocks, network or ordering assumptions that make tests flaky.",
      ),
      ReviewLens(
        id = "design-patterns",
        label = "Design and patterns",
        description = "Responsibilities, coupling, fitting abstractions, SOLID",
        checklist =
          "A class or function taking on a second responsibility; new coupling across " +
            "layers or modules; logic duplicated instead of reused; an abstraction that " +
            "does not fit (or a named pattern, such as Strategy, Factory, Observer or " +
            "Adapter, that would remove a growing switch or duplication); violations of " +
            "the codebase's own conventions and SOLID principles. Name the pattern and " +
            "the code that suggests it; never a verdict without the code.",
      ),
      ReviewLens(
        "api-design",
        "API and contracts",
        "Breaking changes, compatibility, naming of public surfaces",
        "Changes to public functions, endpoints, events or schemas that break " +
          "existing callers; missing versioning or deprecation; inconsistent " +
          "naming or shapes; nullability and defaults that changed silently.",
      ),
      ReviewLens(
        "data",
        "Data and migrations",
        "Schema changes, reversibility, data loss, transactions, indexes",
        "Migrations that are not reversible or lose data; schema and code " +
          "deployed out of order; missing transactions around multi-step " +
          "writes; missing indexes for new queries; backfills on large tables.",
      ),
      ReviewLens(
        "readability",
        "Readability",
        "Naming, dead code, misleading comments, complexity",
        "Names that mislead; dead or commented-out code; comments that no " +
          "longer match the code; deep nesting or long functions that hide " +
          "the logic; inconsistency with the surrounding code.",
      ),
      ReviewLens(
        "observability",
        "Logging and observability",
        "Log levels, personal data in logs, metrics for new paths",
        "New failure paths with no log or metric; logs at the wrong level or " +
          "too chatty in loops; personal data or secrets in logs; missing " +
          "context (ids) to trace a request.",
      ),
      ReviewLens(
        "dependencies",
        "Dependencies",
        "New libraries, versions, licenses, supply chain",
        "New dependencies that are not needed or duplicate an existing one; " +
          "unpinned or outdated versions; licenses; code copied from elsewhere " +
          "without attribution.",
      ),
      ReviewLens(
        "ui",
        "UI and accessibility",
        "Keyboard, labels, loading, empty and error states",
        "Controls without labels or keyboard access; missing loading, empty " +
          "and error states; layout that breaks at narrow widths; contrast and " +
          "focus visibility; text that is not translatable.",
      ),
    )

  /**
   * Maps each lens id to its lens, so that `of` resolves each id with one map lookup instead of
   * scanning ALL. Every id in ALL is distinct, so associateBy keeps all fourteen lenses and none
   * replaces another. The keys are the ids exactly as written, all lowercase, which is why `of`
   * lowercases its input before the lookup; "Security" would otherwise miss. This declaration has
   * to stay below ALL. Object properties initialize in textual order, so moving it above would
   * read ALL before ALL is assigned.
   */
  private val byId: Map<String, ReviewLens> = ALL.associateBy { it.id }

  /**
   * Returns the catalog list itself in declaration order, not a copy. That list comes from listOf,
   * so callers cannot change the catalog through the read-only List type. Use this when catalog
   * order matters; `of` returns lenses in the order the caller asked for them.
   */
  override fun getAll(): List<ReviewLens> = ALL

  /** Resolves ids (case-insensitive, optional leading `@`) to known lenses; unknown ids are dropped. */
  override fun of(ids: List<String>): List<ReviewLens> =
    ids
      .map { it.trim().lowercase().removePrefix("@") }
      .distinct()
      .mapNotNull(byId::get)
}
