package com.altatix.codemap

/** Reads what a file is from its path alone: its category and, for code, its architectural layer. */
object PathRules {
    /** An architectural layer: its [id] and display [name]. */
    data class Layer(val id: String, val name: String)

    /** The names of the files that make a folder a build unit. */
    val BUILD_FILES: Set<String> = setOf(
        "pom.xml", "build.gradle", "build.gradle.kts", "build.sbt", "package.json", "go.mod", "Cargo.toml",
        "pyproject.toml", "setup.py", "Gemfile", "composer.json", "CMakeLists.txt",
    )

    /**
     * Order matters: the first matching layer wins, so api/UserView.kt is ui, not api.
     */
    private val LAYERS = listOf(
        Layer("ui", "UI") to Regex(
            "(^|/)(ui|views?|components?|pages?|screens?|widgets?|frontend|web)/|(View|Screen|Page|Component|Widget)\\.\\w+$" +
                "|\\.(tsx|jsx|vue|svelte)$",
        ),
        Layer("api", "API") to Regex(
            "(^|/)(api|controllers?|routes?|handlers?|endpoints?|rest|graphql)/|(Controller|Resource|Handler|Routes?)\\.\\w+$",
        ),
        Layer("data", "Data") to Regex(
            "(^|/)(data|db|database|dao|repositor(y|ies)|models?|entit(y|ies)|migrations?|schema|persistence|store)/" +
                "|(Repository|Dao|Entity|Table|Schema|Store)\\.\\w+$",
        ),
    )
    private val CORE = Layer("core", "Core")

    private val TEST = Regex(
        "(^|/)(test|tests|__tests__|spec|testing|androidTest|testFixtures)/|(Test|Tests|Spec|IT)\\.\\w+$" +
            "|_test\\.\\w+$|(^|/)test_[^/]*\\.py$|\\.(test|spec)\\.\\w+$",
    )
    private val INFRA = Regex(
        "(^|/)(Dockerfile[^/]*|docker-compose[^/]*|Jenkinsfile|Vagrantfile)$|\\.(tf|tfvars|hcl)$" +
            "|(^|/)(\\.github/workflows|\\.circleci|k8s|kubernetes|helm|terraform|deploy|ansible)/",
    )
    private val DOC = Regex(
        "\\.(md|markdown|rst|adoc|txt)$|(^|/)(docs?)/|(^|/)(README|LICENSE|CHANGELOG|NOTICE)[^/]*$",
        RegexOption.IGNORE_CASE,
    )
    /**
     * A dot file such as .gitignore counts as config.
     */
    private val CONFIG = Regex(
        "\\.(ya?ml|toml|ini|cfg|conf|properties|env|editorconfig|xml|gradle)$|(^|/)\\.[^/]+$" +
            "|(^|/)(tsconfig|jsconfig|package|composer)[^/]*\\.json$",
    )
    private val DATA = Regex("\\.(json|csv|tsv|sql|proto|graphql|gql|avsc|parquet|jsonl|ndjson)$")

    /**
     * The category of [path]: "test", "infra", "code", "doc", "config", "data", or "other".
     * [code] tells whether the path is in a programming language.
     */
    fun category(path: String, code: Boolean): String = when {
        // Test is checked first, so src/test/FooTest.kt is a test even though it is code.
        TEST.containsMatchIn(path) -> "test"
        INFRA.containsMatchIn(path) -> "infra"
        code -> "code"
        // CMakeLists.txt matches the .txt doc pattern, so build files are excluded here and fall
        // through to config.
        DOC.containsMatchIn(path) && path.substringAfterLast('/') !in BUILD_FILES -> "doc"
        path.substringAfterLast('/') in BUILD_FILES || CONFIG.containsMatchIn(path) -> "config"
        // This is reached only after config, so tsconfig.json is config and other .json files are
        // data.
        DATA.containsMatchIn(path) -> "data"
        else -> "other"
    }

    /** The layer id of [path]: for code, "ui", "api", "data" or "core" from its folders and name; else [category]. */
    fun layerOf(path: String, category: String): String {
        // Non-code paths reuse their category as the layer id, such as test or doc.
        if (category != "code") return category
        // Code that matches no layer pattern falls back to core.
        return LAYERS.firstOrNull { (_, rule) -> rule.containsMatchIn(path) }?.first?.id ?: CORE.id
    }

    /** The layer with [id], or null when there is none. */
    fun layer(id: String): Layer? = (LAYERS.map { it.first } + CORE).firstOrNull { it.id == id }
}
