package app.event

/**
 * A URL answered from the rating cache.
 */
class UrlHitCacheEvent
