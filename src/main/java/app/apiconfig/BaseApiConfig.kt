package app.apiconfig

/** Base type of the app's API config (AppApiConfig narrows it); no member is used. */
interface BaseApiConfig
