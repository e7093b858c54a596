/*
 * Formats a throwable and its cause chain into lines like the standard printed stack trace: a
 * header, then one "\tat" line per frame. For each cause, frames at the tail that match the
 * enclosing trace are replaced by a "... N common frames omitted" line.
 */
package app.util2;

import java.util.LinkedList;
import java.util.List;

public class StackTraceUtils {
    public static String[] getStackTraceLines(Throwable th) {
        List<String> arrayList = new LinkedList<>();
        appendStackTrace(arrayList, th, null);
        return (String[])arrayList.toArray(new String[0]);
    }

    /**
     * A null enclosing trace marks the top-level throwable. Each cause is handled recursively and
     * passes its own trace on as the enclosing one.
     */
    public static void appendStackTrace(List<String> list, Throwable th, StackTraceElement[] stackTraceElementArr) {
        StackTraceElement[] stackTrace = th.getStackTrace();
        int commonFramesCount = countCommonFrames(stackTrace, stackTraceElementArr);
        String str = throwableHeader(th, stackTraceElementArr);
        list.add(str);
        int i = 0;
        while (true) {
            if (i >= (stackTrace.length - commonFramesCount)) {
                break;
            }
            list.add("\tat " + stackTrace[i].toString());
            i += 1;
        }
        if (commonFramesCount != 0) {
            list.add("\t... " + commonFramesCount + " common frames omitted");
        }
        Throwable cause = th.getCause();
        if (cause != null) {
            appendStackTrace(list, cause, stackTrace);
        }
    }

    /**
     * Counts equal frames from the end of both traces. For example, if a cause's 4 frames end with
     * the same 3 frames as its enclosing trace, the result is 3, and only 1 "at" line is printed.
     * A null second trace gives 0.
     */
    public static int countCommonFrames(StackTraceElement[] stackTraceElementArr, StackTraceElement[] stackTraceElementArr2) {
        if (stackTraceElementArr2 == null) {
            return 0;
        }
        int i = 0;
        int length = stackTraceElementArr.length - 1;
        int length2 = stackTraceElementArr2.length - 1;
        while ((length >= 0 && length2 >= 0) && stackTraceElementArr[length].equals(stackTraceElementArr2[length2])) {
            i += 1;
            length -= 1;
            length2 -= 1;
        }
        return i;
    }

    public static String throwableHeader(Throwable th, StackTraceElement[] stackTraceElementArr) {
        String name;
        if (stackTraceElementArr != null) {
            // The "Caused by: " prefix appears only for causes, which are the calls given an
            // enclosing trace.
            name = "Caused by: ";
        } else {
            name = "";
        }
        name = name + th.getClass().getName();
        if (th.getMessage() != null) {
            name = name + ": " + th.getMessage();
        }
        return name;
    }
}
