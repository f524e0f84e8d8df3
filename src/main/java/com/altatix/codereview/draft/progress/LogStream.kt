package com.altatix.codereview.draft.progress

/**
 * Re-wraps arriving prose into whole lines before each becomes a progress line. Lines break on a newline, or
 * early at a space or comma once the pending text grows past [WRAP] characters, so an unbounded delta can
 * never grow one line forever.
 */
class LogStream(private val emit: (String) -> Unit) {
    private val pending = StringBuilder()

    fun write(text: String) {
        pending.append(text)
        while (true) {
            val end = pending.indexOf("\n")
            if (end >= 0) {
                line(pending.substring(0, end))
                pending.delete(0, end + 1)
            } else if (pending.length > WRAP) {
                val cut = breakAt(pending)
                line(pending.substring(0, cut))
                pending.delete(0, cut)
            } else return
        }
    }

    fun flush() {
        if (pending.isNotEmpty()) line(pending.toString())
        pending.setLength(0)
    }

    private fun line(text: String) {
        if (text.isNotBlank()) emit(text.trimEnd())
    }

    private fun breakAt(text: CharSequence): Int {
        for (i in WRAP downTo WRAP / 2) if (text[i - 1] == ' ' || text[i - 1] == ',') return i
        return WRAP
    }

    private companion object {
        const val WRAP: Int = 240
    }
}
