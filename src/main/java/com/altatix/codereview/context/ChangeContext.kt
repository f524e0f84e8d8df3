package com.altatix.codereview.context

/**
 * What we know about the code a change touches.
 *
 *  - [symbols] is what the diff touched.
 *  - [sections] is everything we found, already written out, one section per title.
 *  - [millis] is how long gathering it took.
 *
 * An EMPTY context has no sections and renders to an empty string.
 */
data class ChangeContext(
    val symbols: List<ChangedSymbol> = emptyList(),
    val sections: List<ContextSection> = emptyList(),
    val millis: Long = 0,
) {
    /**
     * Flat text for the agents.
     *
     * There is a fixed budget for all of it. Each section keeps as many of its leading lines as
     * still fit; a section with no line that fits is left out entirely. Whatever was left out is
     * listed at the end, with its number of lines, and the prompt says out loud that it has been cut.
     */
    fun render(budget: Int): String {
        if (sections.isEmpty()) return ""

        val kept = StringBuilder()
        val cut = ArrayList<String>()
        for (section in sections) {
            val body = section.text.trimEnd().lines()
            val heading = "### ${section.title}"
            val room = budget - kept.length - heading.length - 2

            val take = ArrayList<String>()
            var used = 0
            for (line in body) {
                if (used + line.length + 1 > room) break
                take += line
                used += line.length + 1
            }

            if (take.isEmpty()) {
                cut += "${section.title} (${body.size} lines)"
                continue
            }

            if (kept.isNotEmpty()) kept.append("\n\n")
            kept.append(heading).append("\n").append(take.joinToString("\n"))
            if (take.size < body.size) {
                cut += "the last ${body.size - take.size} of the ${body.size} lines of ${section.title}"
            }
        }

        if (cut.isEmpty()) return kept.toString()
        if (kept.isNotEmpty()) kept.append("\n\n")
        return kept.append(
            "Not shown, to keep the prompt small: ${cut.joinToString("; ")}." +
                if (kept.isEmpty()) "" else " What is listed above is not all there is."
        ).toString()
    }

    companion object {
        val EMPTY = ChangeContext()
    }
}
