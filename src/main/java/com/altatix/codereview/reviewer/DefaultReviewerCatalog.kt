package com.altatix.codereview.reviewer

import com.altatix.client.response.ReviewPersonaResponse

/**
 * A reviewer catalog over a fixed list: the language experts and the specialists unless told otherwise.
 * A persona knows a file when its [ReviewPersona.matches] says so.
 */
class DefaultReviewerCatalog(
    /** All personas, in catalog order. */
    val all: List<ReviewPersona> = LanguageExperts.ALL + Specialists.ALL,
) : ReviewerCatalog {
    private val byId: Map<String, ReviewPersona> = all.associateBy { it.id }

    /** Resolves ids (case-insensitive, optional leading `@`) to known personas; unknown ids are dropped. */
    override fun of(ids: List<String>): List<ReviewPersona> =
        ids
            .map { it.trim().lowercase().removePrefix("@") }
            .distinct()
            .mapNotNull(byId::get)

    /** Every persona with the count of [paths] it knows, most first; ties keep catalog order. */
    override fun responses(paths: List<String>): List<ReviewPersonaResponse> =
        all.map { ReviewPersonaResponse(it.id, it.name, it.description, paths.count(it.matches)) }
            .sortedWith(
                PersonasThenByCatalogOrder<ReviewPersonaResponse>(
                    PersonasByFilesDescending<ReviewPersonaResponse>(),
                    this,
                ),
            )
}
