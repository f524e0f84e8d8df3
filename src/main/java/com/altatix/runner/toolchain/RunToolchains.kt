package com.altatix.runner.toolchain

import com.altatix.projectmodel.ProjectFiles

/** A build tool that runs tests: its [id] and display [label]. */
class Toolchain(
    val id: String,
    val label: String,
    private val markers: List<String>,
    private val extensions: Set<String>,
    private val command: (ProjectFiles, String, List<String>) -> String,
) {
    /** Whether the folder [dir] of [project] is built by this tool. */
    internal fun builds(project: ProjectFiles, dir: String): Boolean = markers.any { project.has(join(dir, it)) }

    /** Whether this tool runs the test file [path]. */
    internal fun runs(path: String): Boolean = path.substringAfterLast('.', "").lowercase() in extensions

    /** The command that runs [tests] (paths relative to [dir]) in the folder [dir]. */
    internal fun line(project: ProjectFiles, dir: String, tests: List<String>): String = command(project, dir, tests)
}

/** One test command: the [toolchain]'s id and the shell command [line]. */
data class TestCommand(val toolchain: String, val line: String)

/** The build tools that run tests, and the commands that run given tests in a project. */
class RunToolchains(val toolchains: List<Toolchain>) {

    /**
     * The commands that run the test files [tests] (paths relative to the project root): each
     * test goes to the nearest folder above it that a known tool builds, and each such folder
     * and tool gets one command, run from that folder. Tests no tool runs are left out.
     */
    fun tests(project: ProjectFiles, tests: List<String>): List<TestCommand> =
        tests.mapNotNull { test -> unit(project, test)?.let { (tool, dir) -> Triple(tool, dir, test) } }
            .groupBy({ it.first to it.second }, { it.third })
            .map { (unit, files) ->
                val (tool, dir) = unit
                val relative = files.map { if (dir.isEmpty()) it else it.removePrefix("$dir/") }
                val cd = if (dir.isEmpty()) "" else "cd ${quote(dir)} && "
                TestCommand(tool.id, cd + tool.line(project, dir, relative))
            }

    private fun unit(project: ProjectFiles, test: String): Pair<Toolchain, String>? {
        var dir = test.substringBeforeLast('/', "")
        while (true) {
            toolchains.firstOrNull { it.runs(test) && it.builds(project, dir) }?.let { return it to dir }
            if (dir.isEmpty()) return null
            dir = dir.substringBeforeLast('/', "")
        }
    }

    companion object {
        private val JVM = setOf("kt", "java", "groovy", "scala")
        private val PYTHON_PROJECT = listOf("pyproject.toml", "setup.py", "setup.cfg", "pytest.ini", "requirements.txt")
        private val SCRIPT = setOf("ts", "tsx", "js", "jsx", "mjs", "cjs", "mts", "cts")

        /** The tools known out of the box: Gradle, Maven, npm, pytest and Go. */
        fun default(): RunToolchains = RunToolchains(
            listOf(
                Toolchain("gradle", "Gradle", listOf("build.gradle.kts", "build.gradle"), JVM) { project, dir, tests ->
                    val gradle = if (project.has(join(dir, "gradlew"))) "./gradlew" else "gradle"
                    "$gradle test " + tests.joinToString(" ") { "--tests ${quote(stem(it))}" }
                },
                Toolchain("maven", "Maven", listOf("pom.xml"), JVM) { _, _, tests ->
                    "mvn test -Dtest=" + quote(tests.joinToString(",") { stem(it) })
                },
                Toolchain("npm", "npm", listOf("package.json"), SCRIPT) { _, _, tests ->
                    "npm test -- " + tests.joinToString(" ") { quote(it) }
                },
                Toolchain("pytest", "pytest", PYTHON_PROJECT, setOf("py")) { _, _, tests ->
                    "python -m pytest " + tests.joinToString(" ") { quote(it) }
                },
                Toolchain("go", "Go", listOf("go.mod"), setOf("go")) { _, _, tests ->
                    "go test " + tests.map { "./" + it.substringBeforeLast('/', "") }.distinct()
                        .joinToString(" ") { quote(it.removeSuffix("/")) }
                },
            ),
        )

        private fun stem(path: String) = path.substringAfterLast('/').substringBefore('.')

        /** [word] as one shell word. */
        private fun quote(word: String) =
            if (word.matches(Regex("[\\w./,=:+-]+"))) word else "'" + word.replace("'", "'\\''") + "'"
    }
}

private fun join(dir: String, name: String) = if (dir.isEmpty()) name else "$dir/$name"
