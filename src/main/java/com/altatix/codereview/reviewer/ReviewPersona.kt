package com.altatix.codereview.reviewer

/**
 * A reviewer persona from the [ReviewPersonas] catalog.
 *
 * [matches] tells whether the persona applies to a file path.
 */
data class ReviewPersona(
  val id: String,
  val name: String,
  val description: String,
  val focus: String,
  val domain: String? = null,
  val matches: (String) -> Boolean = { false },
  val kind: Kind = Kind.SPECIALIST,
) {
  enum class Kind(
    val id: String,
  ) {
    LANGUAGE("language"),
    SPECIALIST("specialist"),
  }

  companion object {
    fun language(
      id: String,
      name: String,
      language: String,
      focus: String,
      checklist: String,
      vararg extensions: String,
    ): ReviewPersona =
      ReviewPersona(
        id = id,
        name = name,
        description = focus,
        focus = checklist,
        domain = language,
        // Entries starting with "." match the path suffix; others match the file name exactly.
        matches = { path ->
          val normalized = path.lowercase()
          extensions.any { extension ->
            if (extension.startsWith(".")) normalized.endsWith(extension) else normalized.substringAfterLast('/') == extension.lowercase()
          }
        },
        kind = Kind.LANGUAGE,
      )
  }
}
