package com.altatix.codereview.draft

import com.altatix.client.response.SneakResponse

/** Answers a sneak peek with nothing. */
class NoOverview : suspend (String, String) -> SneakResponse? {

    /**
     * The result is always null, whatever base and head are.
     */
    override suspend fun invoke(base: String, head: String): SneakResponse? = null
}
