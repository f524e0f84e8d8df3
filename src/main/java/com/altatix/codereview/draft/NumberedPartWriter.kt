package com.altatix.codereview.draft

import com.altatix.codereview.draft.input.DraftPart
import com.altatix.codereview.draft.write.PartWriter
import com.altatix.codereview.draft.write.WrittenPart

/** Writes one part; part numbers are 1-based positions in [parts]. */
internal class NumberedPartWriter(
    private val writer: PartWriter,
    private val parts: List<DraftPart>,
) : suspend (DraftPart) -> WrittenPart {
    /**
     * The first equal part in the list sets the number; a part missing from the list gets 0.
     */
    override suspend fun invoke(part: DraftPart): WrittenPart =
        writer.write(part, parts.indexOf(part) + 1)
}
