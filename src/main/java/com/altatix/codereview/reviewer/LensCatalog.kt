package com.altatix.codereview.reviewer

import com.altatix.client.response.ReviewLensResponse

/** The review lenses a draft can be focused through. */
interface LensCatalog {
    /** All lenses, in catalog order. */
    fun getAll(): List<ReviewLens>

    /** The lenses named by [ids]; unknown ids are dropped. */
    fun of(ids: List<String>): List<ReviewLens>

    /** All lenses as the drafts panel offers them. */
    fun responses(): List<ReviewLensResponse> = getAll().map { ReviewLensResponse(it.id, it.label, it.description) }
}
