package com.altatix.codereview.context

/**
 * A symbol touched by the diff: its head-revision span plus, when it is an indexed
 * symbol, its [indexId].
 */
data class ChangedSymbol(
    val name: String,
    val owner: String,
    val kind: String,
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val callable: Boolean,
    val signature: String = "",
    /** Non-null only for symbols resolved in the index. */
    val indexId: String? = null,
) {
    /** `Owner.member`, or bare `name` for a top-level symbol. */
    val label: String get() = if (owner.isBlank()) name else "$owner.$name"
}
