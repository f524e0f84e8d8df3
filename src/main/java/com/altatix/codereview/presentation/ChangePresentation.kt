package com.altatix.codereview.presentation

import com.altatix.client.response.PresentationBundle

/**
 * Supplies the presentation of the change between two revisions, or declines.
 */
interface ChangePresentation {
    /** Null means no presentation is offered for this change. */
    suspend fun presentation(base: String, head: String): PresentationBundle?
}
