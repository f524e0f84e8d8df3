package com.altatix.codereview.briefing

import com.altatix.codemap.PathRules
import com.altatix.codereview.draft.input.DraftBatches
import com.altatix.sourceparser.Language

/**
 * What a changed file is, so the briefing treats it accordingly.
 */
enum class FileKind {
    CODE,
    TEST,
    INFRA,
    DATA,
    CONFIG,
    DOC,

    /** Produced by the build from a source that is elsewhere. */
    GENERATED,
    OTHER,
    ;

    companion object {
        fun of(path: String): FileKind {
            // Generated sources first, then PathRules' category of the path.
            if (DraftBatches.generated(path)) return GENERATED
            return when (PathRules.category(path, Language.isCode(path))) {
                "config" -> CONFIG
                "doc" -> DOC

                "code" -> CODE
                "test" -> TEST
                "data" -> DATA

                "infra" -> INFRA
                else -> OTHER
            }
        }

        /**
         * True for a build file, by its name: one of PathRules' build files or a settings.gradle
         * variant.
         */
        fun isBuildFile(path: String): Boolean {
            val name = path.substringAfterLast('/')
            return name in PathRules.BUILD_FILES || name.startsWith("settings.gradle")
        }
    }
}
