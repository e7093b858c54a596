/*
 * Bridges java.util.logging into PlatformLogger, mapping each record's level through
 * LogLevelMapper and passing on its logger name, message and throwable. close and flush do
 * nothing.
 */
package app.tls

import java.util.logging.Handler
import java.util.logging.LogRecord

internal object PlatformLogHandler: Handler() {
    override fun close() {}
    
    override fun flush() {}

    override fun publish(record: LogRecord) {
        val logger = PlatformLogger;
        val loggerName: String = record.loggerName;
        val level = LogLevelMapper.mapLevel(record);
        val message: String = record.message;
        logger.log(loggerName, level, message, record.thrown)
    }
}
