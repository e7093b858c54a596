/*
 * Formats a millisecond epoch value as a year-month-day string in the current default time zone,
 * and ignores the child argument. Each thread gets its own SimpleDateFormat from the ThreadLocal,
 * because a SimpleDateFormat instance keeps mutable state while it formats.
 */
package app.format;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatter implements ValueFormatter
{
    public ThreadLocal<SimpleDateFormat> formatter = new ThreadLocal<SimpleDateFormat>() {
        @Override
        public SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        }
    };

    /**
     * Creates a value formatter that produces readable timestamps.
     */
    public DateFormatter() {
    }

    @Override
    public String format(int child, long value) {
        SimpleDateFormat formatter = this.formatter.get();
        // The zone is reset on every call so that a later change to the default zone is picked up;
        // for example, 0 gives 1970-01-01 in UTC but 1969-12-31 anywhere west of it.
        formatter.setTimeZone(TimeZone.getDefault());
        return formatter.format(new Date(value));
    }

    @Override
    public boolean isDynamic() {
        return true;
    }
}
