/*
 * Holds the line separator chosen by the XLog singleton, read once at class load.
 */
package log;

public class LogConstants {

    public static String LINE_SEPARATOR = XLog.getInstance().lineSeparator();

}
