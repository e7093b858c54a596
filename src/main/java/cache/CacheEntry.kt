package cache

import kotlinx.coroutines.Job

/**
 * One URL's check in the local proxy: the answer (a redirect URL, the block flag, or null), when the
 * check started, and the check while it runs.
 */
class CacheEntry(var info: String?, val timestamp: Long, var job: Job? = null)
