/*
 * Declares an API configuration type that adds nothing to BaseApiConfig.
 */
package app.apiconfig

interface AppApiConfig : BaseApiConfig
