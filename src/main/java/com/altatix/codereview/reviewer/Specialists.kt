/*
 * Holds a fixed catalogue of five reviewer personas. Each is a ReviewPersona built with an id, a
 * display name, a short description and a focus text listing what to look for. The focus texts are
 * raw strings passed through trimIndent, which removes the shared leading indentation and the
 * blank first and last lines. Only the first persona passes a further positional argument,
 * "infrastructure", and its own matches predicate over file paths. The other four leave both to
 * whatever defaults ReviewPersona declares.
 */
package com.altatix.codereview.reviewer

/**
 * Specialist reviewer personas. Each specialist reviews the diff from one angle.
 */
object Specialists {

    /**
     * List order follows declaration order, so code that iterates ALL sees infra-ninja first and
     * perf-hunter last. The infra matcher lowercases the path before testing, so case is ignored:
     * "Deploy/Helm/values.YAML" becomes "deploy/helm/values.yaml" and matches on both ".yaml" and
     * "helm/". The contains tests match anywhere in the path, so "docker/api.Dockerfile" and
     * "build/Dockerfile.dev" both count. Any .yaml or .yml file matches whatever its directory.
     */
    val ALL: List<ReviewPersona> = listOf(
        ReviewPersona(
            id = "infra-ninja",
            name = "Infra ninja",
            description = "Terraform, Kubernetes, Docker, CI: blast radius, IAM, state, cost",
            focus = """
                Blast radius of the change (what gets replaced or destroyed), least-privilege IAM and security groups, public exposure, secrets in config, state and drift, resource naming and tags, multi-environment differences, cost surprises, rollout and rollback, CI pipelines that run untrusted code.
            """.trimIndent(),
            "infrastructure",
            matches = { path ->
                val p = path.lowercase()
                p.endsWith(".tf") || p.endsWith(".tfvars") || p.endsWith(".hcl") ||
                    p.contains("dockerfile") || p.endsWith(".yaml") || p.endsWith(".yml") ||
                    p.contains("helm/") || p.contains("k8s/") || p.contains(".github/workflows/")
            },
        ),
        ReviewPersona(
            id = "security-hawk",
            name = "Security hawk",
            description = "Attacker's eye: injection, authorization, secrets, trust boundaries",
            focus = """
                Where untrusted input crosses a trust boundary; injection (SQL, shell, path, template); authentication and authorization checks missing or reordered; secrets and personal data in code, logs or responses; SSRF; unsafe deserialization; weak crypto.
            """.trimIndent(),
        ),
        ReviewPersona(
            id = "test-zealot",
            name = "Test zealot",
            description = "Is every behavior change pinned by a test that would fail without it?",
            focus = """
                Changed behavior with no test that fails without the change; tests that assert little; missing negative and edge cases; flaky patterns (sleeps, real clocks, network, ordering); test names that do not say the behavior.
            """.trimIndent(),
        ),
        ReviewPersona(
            id = "staff-engineer",
            name = "Staff engineer",
            description = "The big picture: design, boundaries, maintainability",
            focus = """
                Whether the change belongs where it is; module and layer boundaries; new coupling; abstractions that do not pay their way, or a missing one (name the pattern); naming of concepts; what will be hard to change next year; consistency with the codebase's conventions.
            """.trimIndent(),
        ),
        ReviewPersona(
            id = "perf-hunter",
            name = "Perf hunter",
            description = "Latency and throughput: N+1, hot loops, allocations, unbounded growth",
            focus = """
                Calls and queries in loops, repeated work that could be hoisted or cached, allocations in hot paths, unbounded collections and result sets, missing pagination, timeouts and backpressure, blocking on async paths.
            """.trimIndent(),
        ),
    )
}
