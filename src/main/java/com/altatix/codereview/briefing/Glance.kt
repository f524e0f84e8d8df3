package com.altatix.codereview.briefing

/**
 * The first look at a change: either [skim] it or [skip] it, with the reason why.
 */
class Glance private constructor(val skipped: Boolean, val why: String) {

    companion object {
        fun skim(why: String) = Glance(false, why)
        fun skip(why: String) = Glance(true, why)
    }
}
