package com.altatix.staticanalysis

/** A built-in rule as the catalog lists it: its `analyzer/rule` key, default severity and the lint it follows. */
data class RuleInfo(val key: String, val title: String, val severity: String, val source: String? = null)
