/*
 * Declares suspending read calls for a change briefing between a base and head revision. Each call
 * returns a nullable response, and the diagram calls also take a kind and a root.
 */
package com.altatix.codereview.briefing

import com.altatix.client.response.ChangeBriefingResponse
import com.altatix.client.response.ChangeDiagramResponse
import com.altatix.client.response.DiagramMarkdownResponse
import com.altatix.client.response.SneakResponse

/** Read access to the server's change briefing. */
interface ChangeBriefing {
    /**
     * Every result is nullable, so callers must handle a null response.
     */
    suspend fun briefing(base: String, head: String): ChangeBriefingResponse?
    suspend fun sneak(base: String, head: String): SneakResponse?
    suspend fun overviewSteps(base: String, head: String): SneakResponse?
    suspend fun briefingCaptions(base: String, head: String): ChangeBriefingResponse?
    suspend fun changeDiagram(base: String, head: String, kind: String, root: String): ChangeDiagramResponse?
    suspend fun diagramMarkdown(base: String, head: String, kind: String, root: String): DiagramMarkdownResponse?
}
