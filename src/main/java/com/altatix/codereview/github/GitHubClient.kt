package com.altatix.codereview.github

import tools.jackson.databind.JsonNode

// A node's text: empty when missing or null, the value of a string node, otherwise its JSON form.
internal fun JsonNode.str(): String = if (isMissingNode || isNull) "" else if (isString) asString() else toString()
