/*
 * Implements a suspending two-string function that answers every base and head pair with an empty
 * list.
 */
package com.altatix.codereview.draft

class NoDiagrams : suspend (String, String) -> List<String> {

    override suspend fun invoke(base: String, head: String): List<String> = emptyList()
}
