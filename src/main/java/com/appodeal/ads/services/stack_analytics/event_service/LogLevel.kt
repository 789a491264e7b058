/*
 * Maps log level names to numeric ranks used to filter events.
 */
package com.appodeal.ads.services.stack_analytics.event_service

enum class LogLevel(val level: Int) {
    none(0),
    debug(1),
    verbose(2);

    companion object Parser {
        /**
         * Matching is exact.
         */
        fun fromName(name: String?): LogLevel = LogLevel.values().find { level -> level.name == name } ?: none
    }
}
