package app.context;

import android.app.Application;
import android.content.Context;

import app.format.DateFormatter;
import cleanup.AgeCleanStrategy;
import console.ConsolePrinter;
import filefilter.RejectAllFileFilter;
import filelog.FileLogPrinter;
import formatter.DefaultFormatter;
import logging.AgentLog;
import logging.LogConfig;

public final class AppContextHolder {
    public static Application application;

    /**
     * application must be set first. Logging runs at the lowest level, and log files are cleaned
     * after seven days.
     */
    public static void initialize() {
        AgentLog.init(new LogConfig.Builder()
                        .logLevel(Integer.MIN_VALUE)
                        .tag("ZTSA")
                        .build(),
                new ConsolePrinter(true),
                new FileLogPrinter.Builder(application.getApplicationContext().getDir("logs", Context.MODE_PRIVATE).getAbsolutePath())
                        .nameFormatter(new DateFormatter())
                        .fileFilter(new RejectAllFileFilter())
                        .cleanStrategy(new AgeCleanStrategy(7 * 24 * 60 * 60 * 1000))
                        .formatter(new DefaultFormatter())
                        .build()
        );
    }

    public static Application getApplication() {
        return application;
    }
}
