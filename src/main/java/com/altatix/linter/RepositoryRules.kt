package com.altatix.linter

import com.altatix.client.Json
import com.altatix.codewriter.CodeWriter
import com.altatix.linter.check.TextCheck
import com.altatix.linter.rule.BrokenRule
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.nameWithoutExtension
import kotlin.io.path.readText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The folder's own rules, one JSON file per rule under [FOLDER], named by the rule's id, so they
 * are committed and shared with the team. Written through [writer], which is rooted at the open
 * folder; read straight from disk. A file with `"off": true` keeps its id but does not run.
 */
class RepositoryRules(private val writer: CodeWriter) : LintRuleStore {
    /** One write at a time. */
    private val lock = Mutex()

    override suspend fun load(root: Path): LintRuleStore.Loaded = withContext(Dispatchers.IO) { read(root) }

    override suspend fun save(root: Path, rule: LintRule) {
        val text = Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(RuleFile.of(rule))
        lock.withLock { withContext(Dispatchers.IO) { writer.write(path(rule.id), text + "\n") } }
    }

    override suspend fun delete(root: Path, id: String): Boolean =
        lock.withLock { withContext(Dispatchers.IO) { writer.delete(path(id)) } }

    /** A rule as it is written in its file; the id is the file's name. */
    internal data class RuleFile(
        val title: String = "",
        val severity: String = "concern",
        val message: String = "",
        val pattern: String = "",
        val include: List<String> = emptyList(),
        val tests: Boolean? = null,
        val match: List<String> = emptyList(),
        val pass: List<String> = emptyList(),
        val sentence: String = "",
        val off: Boolean = false,
    ) {
        /** The rule named [id], or why the file does not make one. */
        fun rule(id: String): Result<LintRule> = runCatching {
            require(title.isNotBlank()) { "it has no title" }
            require(severity in LintRule.SEVERITIES) { "its severity '$severity' is not one of ${LintRule.SEVERITIES}" }
            require(pattern.isNotEmpty()) { "it has no pattern" }
            val regex = runCatching { Regex(pattern) }.getOrElse { throw IllegalArgumentException("its pattern does not compile") }
            LintRule(id, title, severity, message, TextCheck(regex), RuleScope(include, tests), RuleExamples(match, pass), sentence)
        }

        companion object {
            /** [rule] as its file holds it. Only a text rule has a pattern to write. */
            fun of(rule: LintRule) = RuleFile(
                title = rule.title,
                severity = rule.severity,
                message = rule.message,
                pattern = (rule.check as TextCheck).regex.pattern,
                include = rule.scope.include,
                tests = rule.scope.tests,
                match = rule.examples.match,
                pass = rule.examples.pass,
                sentence = rule.sentence,
            )
        }
    }

    companion object {
        /** Where the rule files live, relative to the folder. */
        const val FOLDER = ".wtfcode/rules"

        /** Ids that make safe file names. */
        private val ID = Regex("[A-Za-z0-9][A-Za-z0-9._-]*")

        private fun path(id: String): String {
            require(ID.matches(id)) { "'$id' cannot name a rule file" }
            return "$FOLDER/$id.json"
        }

        /** The rule files of the folder at [root], by name. */
        fun files(root: Path): List<Path> {
            val folder = root.resolve(FOLDER)
            if (!Files.isDirectory(folder)) return emptyList()
            return folder.listDirectoryEntries("*.json").filter { it.isRegularFile() }.sortedBy { it.fileName.toString() }
        }

        /** Reads the rules of the folder at [root]; a file that does not make a rule is reported broken. */
        fun read(root: Path): LintRuleStore.Loaded {
            val rules = mutableListOf<LintRule>()
            val broken = mutableListOf<BrokenRule>()
            val off = mutableListOf<String>()
            for (file in files(root)) {
                val id = file.nameWithoutExtension
                val name = "$FOLDER/${file.fileName}"
                val parsed = runCatching { Json.mapper.readValue(file.readText(), RuleFile::class.java) }
                    .getOrElse { broken += BrokenRule(id, name, "it is not a rule's JSON"); continue }
                if (parsed.off) {
                    off += id
                    continue
                }
                parsed.rule(id).fold({ rules += it }, { broken += BrokenRule(id, name, it.message ?: "it cannot be read") })
            }
            return LintRuleStore.Loaded(rules, broken, off)
        }
    }
}
