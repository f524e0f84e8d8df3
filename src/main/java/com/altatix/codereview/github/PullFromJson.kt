/*
 * Turns a GitHubClient into a plain JsonNode-to-Pull function, forwarding every node to its pull
 * method.
 */
package com.altatix.codereview.github

import tools.jackson.databind.JsonNode

// Bound reference to [GitHubClient.pull].
internal class PullFromJson(private val client: GitHubClient) : (JsonNode) -> GitHubClient.Pull {
    override fun invoke(node: JsonNode): GitHubClient.Pull = client.pull(node)
}
