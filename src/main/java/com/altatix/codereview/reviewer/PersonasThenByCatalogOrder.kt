/*
 * Wraps another persona comparator and breaks its ties by the position of each persona's id in the
 * catalog's all list, so personas that rank equal keep catalog order.
 */
package com.altatix.codereview.reviewer

import com.altatix.client.response.ReviewPersonaResponse
import kotlin.comparisons.compareValues

class PersonasThenByCatalogOrder<T>(
    private val comparator: Comparator<ReviewPersonaResponse>,
    private val catalog: DefaultReviewerCatalog,
): Comparator<ReviewPersonaResponse> {
    override fun compare(a: ReviewPersonaResponse, b: ReviewPersonaResponse): Int {
        val previousCompare = comparator.compare(a, b)
        return if (previousCompare == 0) {
            // An id missing from the catalog yields -1, so on a tie it sorts first: -1 against 3
            // gives a negative result. Each comparison scans the catalog linearly.
            val indexA = catalog.all.indexOfFirst { it.id == a.id }
            val indexB = catalog.all.indexOfFirst { it.id == b.id }
            compareValues(indexA, indexB)
        } else previousCompare
    }
}
