/*
 * Orders persona responses so the one with the most files comes first, by passing b before a to
 * compareValues.
 */
package com.altatix.codereview.reviewer

import com.altatix.client.response.ReviewPersonaResponse
import kotlin.comparisons.compareValues

class PersonasByFilesDescending<T>(): Comparator<ReviewPersonaResponse> {
    override fun compare(a: ReviewPersonaResponse, b: ReviewPersonaResponse) = compareValues(b.files, a.files)
}
