package com.altatix.codereview.reviewer

import com.altatix.client.response.ReviewPersonaResponse

/** The reviewer personas a draft can be written with. */
interface ReviewerCatalog {
    /** The personas named by [ids], in the order given; unknown ids are dropped. */
    fun of(ids: List<String>): List<ReviewPersona>

    /** Every persona as the drafts panel offers it, those who know the most of [paths] first. */
    fun responses(paths: List<String>): List<ReviewPersonaResponse>
}
