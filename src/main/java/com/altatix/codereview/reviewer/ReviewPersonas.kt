package com.altatix.codereview.reviewer

/**
 * The default reviewer catalog.
 */
object ReviewPersonas : ReviewerCatalog by DefaultReviewerCatalog()
