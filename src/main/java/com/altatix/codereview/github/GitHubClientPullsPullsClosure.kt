package com.altatix.codereview.github

import tools.jackson.databind.JsonNode

// Bound reference to [GitHubClient.pull].
internal class GitHubClientPullsPullsClosure(private val client: GitHubClient) : (JsonNode) -> GitHubClient.Pull {
    override fun invoke(p0: JsonNode): GitHubClient.Pull = client.pull(p0)
}
