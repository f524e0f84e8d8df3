package com.altatix.linter

import com.altatix.staticanalysis.AnalysisInput
import com.altatix.staticanalysis.Analyzer
import com.altatix.staticanalysis.AnalyzerFinding
import java.security.MessageDigest
import kotlin.io.path.readBytes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The folder's own rules (see [RepositoryRules]) as one more analyzer in a review. */
class LinterAnalyzer : Analyzer {
    override val id = "linter"
    override val name = "Folder rules"

    /** A digest of the rule files: it changes whenever one is added, edited or removed. */
    override fun stamp(input: AnalysisInput): String {
        val digest = MessageDigest.getInstance("SHA-256")
        RepositoryRules.files(input.root).forEach { file ->
            digest.update(file.fileName.toString().toByteArray())
            digest.update(runCatching { file.readBytes() }.getOrDefault(ByteArray(0)))
        }
        return digest.digest().take(8).joinToString("") { "%02x".format(it) }
    }

    /** Each rule over the added lines of the changed files in its scope; a rule file that cannot be read is noted. */
    override suspend fun analyze(input: AnalysisInput): Analyzer.Result {
        val loaded = withContext(Dispatchers.IO) { RepositoryRules.read(input.root) }
        val findings = loaded.rules.flatMap { rule ->
            input.files.filter { rule.scope.covers(it.path) }.flatMap { file ->
                file.addedLines()
                    .filter { (_, text) -> rule.check.matches(text) }
                    .map { (line, _) -> AnalyzerFinding(id, rule.id, rule.title, file.path, "head", line, rule.message, rule.severity) }
            }
        }
        return Analyzer.Result(findings, loaded.broken.map { "rule file ${it.file} was not used: ${it.problem}" })
    }
}
