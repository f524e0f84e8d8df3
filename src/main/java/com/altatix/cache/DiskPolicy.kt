package com.altatix.cache

import java.time.Duration

/** How long a file on disk is kept: it is deleted once it has gone [idle] unread and unwritten. */
data class DiskPolicy(val idle: Duration)
