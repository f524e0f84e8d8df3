package com.altatix.codereview.briefing

import com.altatix.client.response.CodeLocation

/** A drafted caption: one what-do-I-read-here line, pinned to one code line it was written from. */
class Caption(val text: String, val at: CodeLocation)
