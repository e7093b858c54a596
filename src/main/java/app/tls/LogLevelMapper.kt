package app.tls

import android.util.Log
import java.util.logging.Level
import java.util.logging.LogRecord

/** Maps a java.util.logging level to an Android log priority: above INFO is WARN, INFO is INFO, below is DEBUG. */
internal object LogLevelMapper {
    fun mapLevel(record: LogRecord): Int = when {
        record.level.intValue() > Level.INFO.intValue() -> Log.WARN
        record.level.intValue() == Level.INFO.intValue() -> Log.INFO
        else -> Log.DEBUG
    }
}
