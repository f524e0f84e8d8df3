/*
 * Holds one history record with its snapshot already in typed form.
 */
package com.altatix.codereview.store

data class HistoryEntry(val id: String, val createdAt: Long, val reason: String, val snapshot: DraftSnapshot)
