package com.altatix.codereview.draft

class DraftServiceClosure3 : suspend (String, String) -> List<String> {

    override suspend fun invoke(base: String, head: String): List<String> = emptyList()
}
