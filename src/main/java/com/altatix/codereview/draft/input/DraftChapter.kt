package com.altatix.codereview.draft.input

import com.altatix.codereview.diff.FileDiff

/**
 * One chapter of a draft: the files read together under one title. [id] keys its progress
 * events, e.g. "A2", "A2-2" for a split piece, "rest-1" or "part-1".
 */
class DraftChapter(val id: String, val title: String, val files: List<FileDiff>)
