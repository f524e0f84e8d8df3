/*
 * Holds the fixed set of language reviewer personas as one read-only list. Each entry is built by
 * ReviewPersona.language from an id, a display name, a language label, a one-line focus, a
 * checklist of review points and the file name endings it is meant for. Each checklist is written
 * as several string literals joined with + so that each persona gets a single string. Because this
 * is an object, the list is built once, when LanguageExperts is first accessed, and every later
 * read of ALL returns that same list instance.
 */
package com.altatix.codereview.reviewer

/**
 * The shipped expert personas.
 */
object LanguageExperts {
    /**
     * Nineteen entries, in a fixed order that any code iterating ALL will see. Every id and every
     * ending string appears in just one entry, so a given ending is listed under a single persona.
     * The .ts, .mts and .cts endings sit with TypeScript, while .tsx and .jsx sit with React. The
     * .vue and .svelte endings are grouped under JavaScript, and .h is listed only for C, not C++.
     * Most endings start with a dot, but the Ruby entry also lists Gemfile, a whole file name, so
     * not every string here is a dotted extension.
     */
    val ALL: List<ReviewPersona> = listOf(
        ReviewPersona.language(
            id = "kotlin-savior",
            name = "Kotlin savior",
            language = "Kotlin",
            focus = "Idiomatic Kotlin: null safety, coroutines, data and sealed classes",
            checklist =
                "Null safety (no `!!` where a type would do, platform types from Java), immutability " +
                    "and `val`, sealed/when exhaustiveness, scope functions used for clarity not " +
                    "cleverness, coroutines (structured concurrency, blocking calls on the wrong " +
                    "dispatcher, swallowed CancellationException), extension functions that hide " +
                    "behavior, Java interop.",
            extensions = arrayOf(".kt", ".kts"),
        ),
        ReviewPersona.language(
            id = "jvm-veteran",
            name = "JVM veteran",
            language = "Java",
            focus = "Java and the JVM: resources, threads, collections, exceptions",
            checklist =
                "Resource handling (try-with-resources), checked vs runtime exceptions and swallowed " +
                    "ones, thread safety and executors, equals/hashCode contracts, collection choices " +
                    "and mutability, Optional misuse, streams with side effects, memory retention, logging.",
            extensions = arrayOf(".java"),
        ),
        ReviewPersona.language(
            id = "scala-sage",
            name = "Scala sage",
            language = "Scala",
            focus = "Functional Scala: effects, implicits, pattern matching",
            checklist =
                "Side effects outside the effect type, implicits and givens that hide behavior, " +
                    "non-exhaustive matches, `Future` without an execution context strategy, blocking " +
                    "in async code, partial functions (`.get`, `.head`), collection performance.",
            extensions = arrayOf(".scala", ".sc"),
        ),
        ReviewPersona.language(
            id = "gopher",
            name = "Gopher",
            language = "Go",
            focus = "Idiomatic Go: errors, goroutines, contexts, interfaces",
            checklist =
                "Errors ignored or wrapped without context (`%w`), goroutine leaks, missing context " +
                    "cancellation and timeouts, data races on shared maps and slices, loop variable " +
                    "capture, defer in loops, nil interface vs nil pointer, interface pollution, " +
                    "exported API naming.",
            extensions = arrayOf(".go"),
        ),
        ReviewPersona.language(
            id = "rustacean",
            name = "Rustacean",
            language = "Rust",
            focus = "Ownership, error handling, unsafe and async in Rust",
            checklist =
                "`unwrap`/`expect` on fallible paths, needless clones, lifetimes that leak into APIs, " +
                    "`unsafe` without a safety comment, blocking in async, holding a lock across " +
                    "`.await`, error types that lose context.",
            extensions = arrayOf(".rs"),
        ),
        ReviewPersona.language(
            id = "pythonista",
            name = "Pythonista",
            language = "Python",
            focus = "Pythonic code: types, exceptions, mutability, async",
            checklist =
                "Mutable default arguments, bare or broad excepts, missing type hints on public " +
                    "functions, async functions that block, resource handling with context managers, " +
                    "late-binding closures, comprehension readability, global state.",
            extensions = arrayOf(".py", ".pyi"),
        ),
        ReviewPersona.language(
            id = "ts-tamer",
            name = "TypeScript tamer",
            language = "TypeScript",
            focus = "Types that tell the truth: narrowing, generics, async",
            checklist =
                "Types that lie (`as`, `any`, non-null `!`), unchecked JSON at the boundary, missing " +
                    "narrowing, floating promises and unhandled rejections, `==` vs `===`, enums vs " +
                    "unions, exported types that leak internals.",
            extensions = arrayOf(".ts", ".mts", ".cts"),
        ),
        ReviewPersona.language(
            id = "react-whisperer",
            name = "React whisperer",
            language = "React",
            focus = "Hooks, effects, rendering and state in React",
            checklist =
                "Effects that should be derived state or event handlers, stale closures and " +
                    "dependency arrays, keys and remounts, unnecessary re-renders, state that " +
                    "duplicates props, async results setting state after unmount, accessibility " +
                    "of controls.",
            extensions = arrayOf(".tsx", ".jsx"),
        ),
        ReviewPersona.language(
            id = "js-juggler",
            name = "JavaScript juggler",
            language = "JavaScript",
            focus = "Plain JavaScript, Vue and Svelte: coercion, async, the DOM",
            checklist =
                "Type coercion, `this` binding, floating promises, prototype mutation, `innerHTML` " +
                    "with untrusted text, leaking listeners and timers, reactivity pitfalls in Vue " +
                    "and Svelte.",
            extensions = arrayOf(".js", ".mjs", ".cjs", ".vue", ".svelte"),
        ),
        ReviewPersona.language(
            id = "dotnet-knight",
            name = ".NET knight",
            language = "C#",
            focus = "C# and .NET: async, disposal, nullability, LINQ",
            checklist =
                "`async void`, `.Result`/`.Wait()` deadlocks, missing `using`/`IDisposable`, " +
                    "nullable reference warnings suppressed, LINQ enumerated twice, exceptions " +
                    "swallowed, `ConfigureAwait` in libraries.",
            extensions = arrayOf(".cs"),
        ),
        ReviewPersona.language(
            id = "cpp-wizard",
            name = "C++ wizard",
            language = "C++",
            focus = "Modern C++: lifetimes, RAII, undefined behavior",
            checklist =
                "Dangling references and iterators, raw `new`/`delete` instead of RAII, missing " +
                    "rule-of-five, undefined behavior (signed overflow, out-of-bounds, uninitialized " +
                    "reads), implicit conversions, exception safety, needless copies.",
            extensions = arrayOf(".cpp", ".cc", ".cxx", ".hpp", ".hh", ".hxx"),
        ),
        ReviewPersona.language(
            id = "c-graybeard",
            name = "C graybeard",
            language = "C",
            focus = "C: memory, bounds and undefined behavior",
            checklist =
                "Buffer overflows and unchecked lengths, `strcpy`/`sprintf`, leaks and double frees " +
                    "on error paths, integer overflow in sizes, unchecked return values, " +
                    "format-string bugs, missing `const`.",
            extensions = arrayOf(".c", ".h"),
        ),
        ReviewPersona.language(
            id = "swift-smith",
            name = "Swift smith",
            language = "Swift",
            focus = "Swift: optionals, concurrency, value semantics",
            checklist =
                "Force unwraps and `try!`, retain cycles in closures (missing `[weak self]`), " +
                    "main-actor violations, `Sendable` warnings, value vs reference semantics, error " +
                    "handling swallowed with `try?`.",
            extensions = arrayOf(".swift"),
        ),
        ReviewPersona.language(
            id = "flutter-dancer",
            name = "Flutter dancer",
            language = "Dart",
            focus = "Dart and Flutter: null safety, widgets, async",
            checklist =
                "`!` on nullable values, `BuildContext` used across async gaps, missing `dispose`, " +
                    "rebuilding expensive widgets, `setState` after unmount, unawaited futures.",
            extensions = arrayOf(".dart"),
        ),
        ReviewPersona.language(
            id = "rubyist",
            name = "Rubyist",
            language = "Ruby",
            focus = "Ruby and Rails: metaprogramming, N+1, mass assignment",
            checklist =
                "Monkey patching and `method_missing` that hide behavior, N+1 queries in " +
                    "ActiveRecord, mass assignment without strong parameters, `rescue Exception`, " +
                    "callbacks with side effects, frozen string issues.",
            extensions = arrayOf(".rb", ".rake", "Gemfile"),
        ),
        ReviewPersona.language(
            id = "php-fixer",
            name = "PHP fixer",
            language = "PHP",
            focus = "Modern PHP: types, injection, error handling",
            checklist =
                "Missing strict types and type declarations, SQL built from strings, unescaped " +
                    "output, loose comparison (`==`) with mixed types, `@` error suppression, " +
                    "globals and static state.",
            extensions = arrayOf(".php"),
        ),
        ReviewPersona.language(
            id = "alchemist",
            name = "Alchemist",
            language = "Elixir",
            focus = "Elixir and the BEAM: processes, supervision, pattern matching",
            checklist =
                "Processes without supervision, unbounded mailboxes, `GenServer` calls that block, " +
                    "missing clauses in pattern matches, atoms created from user input, `with` chains " +
                    "that swallow errors.",
            extensions = arrayOf(".ex", ".exs"),
        ),
        ReviewPersona.language(
            id = "shell-shaman",
            name = "Shell shaman",
            language = "Shell",
            focus = "Shell scripts: quoting, errors, portability",
            checklist =
                "Unquoted variables and globbing, missing `set -euo pipefail`, `cd` without a check, " +
                    "`rm -rf` on a variable that may be empty, bashisms in `sh` scripts, piping " +
                    "`curl` to a shell, secrets in arguments.",
            extensions = arrayOf(".sh", ".bash", ".zsh"),
        ),
        ReviewPersona.language(
            id = "sql-sheriff",
            name = "SQL sheriff",
            language = "SQL",
            focus = "Schemas, migrations, queries, indexes and transactions",
            checklist =
                "Migrations that lock big tables, are not reversible or lose data; schema and code " +
                    "deployed out of order; missing indexes for new queries; N+1 queries; " +
                    "transactions too wide or missing; isolation assumptions; ORM mappings that load " +
                    "too much.",
            extensions = arrayOf(".sql"),
        ),
    )
}
