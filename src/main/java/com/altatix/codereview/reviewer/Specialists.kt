package com.altatix.codereview.reviewer

/**
 * Specialist reviewer personas. Each specialist reviews the diff from one angle.
 */
object Specialists {

    val ALL: List<ReviewPersona> = listOf(
        ReviewPersona(
            workspace = "infra-ninja",
            name = "Infra ninja",
            focus = "Terraform, Kubernetes, Docker, CI: blast radius, IAM, state, cost",
            hunt = """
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
            workspace = "security-hawk",
            name = "Security hawk",
            focus = "Attacker's eye: injection, authorization, secrets, trust boundaries",
            hunt = """
                Where untrusted input crosses a trust boundary; injection (SQL, shell, path, template); authentication and authorization checks missing or reordered; secrets and personal data in code, logs or responses; SSRF; unsafe deserialization; weak crypto.
            """.trimIndent(),
        ),
        ReviewPersona(
            workspace = "test-zealot",
            name = "Test zealot",
            focus = "Is every behavior change pinned by a test that would fail without it?",
            hunt = """
                Changed behavior with no test that fails without the change; tests that assert little; missing negative and edge cases; flaky patterns (sleeps, real clocks, network, ordering); test names that do not say the behavior.
            """.trimIndent(),
        ),
        ReviewPersona(
            workspace = "staff-engineer",
            name = "Staff engineer",
            focus = "The big picture: design, boundaries, maintainability",
            hunt = """
                Whether the change belongs where it is; module and layer boundaries; new coupling; abstractions that do not pay their way, or a missing one (name the pattern); naming of concepts; what will be hard to change next year; consistency with the codebase's conventions.
            """.trimIndent(),
        ),
        ReviewPersona(
            workspace = "perf-hunter",
            name = "Perf hunter",
            focus = "Latency and throughput: N+1, hot loops, allocations, unbounded growth",
            hunt = """
                Calls and queries in loops, repeated work that could be hoisted or cached, allocations in hot paths, unbounded collections and result sets, missing pagination, timeouts and backpressure, blocking on async paths.
            """.trimIndent(),
        ),
    )
}
