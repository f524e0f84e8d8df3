package com.altatix.codereview.briefing

import com.altatix.client.response.SneakStep

/**
 * Each kept function's checked steps in [kept]; [dropped] names the functions whose steps were
 * all dropped.
 */
class CheckedSteps(
    val kept: Map<String, List<SneakStep>>,
    val dropped: List<String>,
)
