/*
 * Gathers factory methods that each build a new default implementation of one logging-related
 * interface, plus access to the XLog singleton's encoder map. No factory keeps state, so every
 * call returns a distinct object owned by the caller.
 */
package log;

import app.bundle.Converter;
import app.callbacks.DefaultStringArrayCallback;
import app.callbacks.StringArrayCallback;
import app.errors.DefaultErrorConsumer;
import app.errors.ErrorConsumer;
import app.format.FixedValueFormatter;
import app.format.ValueFormatter;
import executor.Executor;
import executor.ThreadExecutor;
import evaluator.string.DefaultStringEvaluator;
import evaluator.string.StringEvaluator;
import filefilter.ExtendedFileFilter;
import filefilter.SizeFileFilter;
import loader.DefaultLoader;
import loader.Loader;
import formatter.DefaultLogFormatter;
import formatter.LogFormatter;
import reader.DefaultReader;
import reader.Reader;
import stacktrace.StackTraceConverter;
import stacktrace.StackTraceFormatter;
import thread.naming.ThreadDescriber;
import thread.naming.ThreadNameDescriber;
import cache.CachedFileFilter;

import java.util.Map;

public class LogFactory {

    public static Map<Class<?>, Converter<?>> encoders() {
        // Delegates to the XLog singleton, giving an empty map off Android and the Bundle and
        // Intent converters on Android.
        return XLog.getInstance().getEncoders();
    }

    public static ExtendedFileFilter createCache() {
        // The size argument is 1024 * 1024 = 1,048,576, and the size filter is wrapped in the
        // caching filter.
        return new CachedFileFilter(new SizeFileFilter(1024L * 1024L));
    }

	public static StringArrayCallback createSerializer() {
		return new DefaultStringArrayCallback();
	}

	public static Executor createExecutor() {
        // Each call creates a fresh executor, so separate callers never share one.
        return new ThreadExecutor();
    }

    public static ValueFormatter createLogWriter() {
        // The formatter is built with the fixed value "log".
        return new FixedValueFormatter("log");
    }

    public static LogFormatter createFormatter() {
        return new DefaultLogFormatter();
    }

    public static Reader createReader() {
        return new DefaultReader();
    }

    public static StackTraceConverter createSource() {
        return new StackTraceFormatter();
    }

    public static ThreadDescriber createWriter() {
        return new ThreadNameDescriber();
    }

    public static ErrorConsumer createParser() {
        return new DefaultErrorConsumer();
    }

    public static Loader createLoader() {
        return new DefaultLoader();
    }

    public static StringEvaluator createConverter() {
		return new DefaultStringEvaluator();
    }

}
