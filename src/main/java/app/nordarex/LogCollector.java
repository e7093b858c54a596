/*
 * Collects debug logs for the app: it kills earlier logcat processes running under the app's user,
 * resolves the target directory through LogManager, writes device info to a file, and starts
 * logcat writing to sys_log.txt. start2 runs these in that order and then starts a thread that
 * polls the log size against a threshold from the provider. logDir, logcatProcess and the
 * collecting flag are shared between these steps and that thread. stop refreshes the provider
 * state, kills logcat and clears collecting, which ends the polling loop. Compressing or archiving
 * collected logs is delegated to LogManager.
 */
package app.nordarex;

import android.content.Context;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.tmmssuite.zenvoria.util.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import device.DeviceInfoReport;
import app.zenderen.GlobalState;
import support.LogCollectionController;
import zenvoria.LogManager;
import zenvoria.TagUtil;

public class LogCollector extends DeviceInfoReport {

    /**
     * One parsed ps row; fields stay as raw column strings, so pid must be parsed before use.
     */
    public static class ProcessInfo {
        public String user, pid, ppid, name;

        @Override
        public String toString() {
            return "user=" + user + " pid=" + pid + " ppid=" + ppid + " name=" + name;
        }
    }

    /**
     * Gates the size checker: startSizeChecker only starts it while true, and its loop ends once
     * stop sets it false.
     */
    public boolean collecting = true;

    /**
     * Set by runLogcat and destroyed by killOldLogcat before it scans ps output.
     */
    public Process logcatProcess;
    /**
     * Directory for device_info.txt and sys_log.txt; while still null, new File(null, name)
     * resolves the name against the working directory.
     */
    public String logDir;
    public final String tag = TagUtil.tagFor(LogCollector.class);

    /**
     * The DeviceInfoReport collectInfo fills the list, whose entries are joined without separators
     * and written with the default charset, replacing any earlier device_info.txt in logDir.
     */
    public final void collectDeviceInfo() {
        Log.debug(tag, "start collect device info");
        ArrayList<String> deviceInfoList = new ArrayList<String>();
        collectInfo(deviceInfoList);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < deviceInfoList.size(); i++) {
            sb.append(deviceInfoList.get(i));
        }
        FileOutputStream fos = null;
        try {
            File f = new File(logDir, "device_info.txt");
            if (f.exists() && f.isFile()) {
                f.delete();
            }
            fos = new FileOutputStream(f);
            fos.write(sb.toString().getBytes());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            Log.debug(tag, "IOException when write file");
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public void restart() {
        LogCollectionController.getProvider().flush();
    }

    /**
     * Builds "logcat -f <path> [-d] -v time *:D ResourceType:e"; whether it waits for logcat
     * depends on LogManager.isEnabled().
     */
    public final void runLogcat() {
        Log.debug(tag, "start execute logcat process");
        List<String> cmd = new ArrayList<String>();
        cmd.add("logcat");
        cmd.add("-f");
        cmd.add(getLogPath());
        if (!LogManager.isEnabled()) {
            // -d makes logcat dump the current buffer and exit; without it the process keeps
            // running and appending to the file.
            cmd.add("-d");
        }
        cmd.add("-v");
        cmd.add("time");

        // The default filter is Debug and above for every tag, with ResourceType restricted to
        // errors.
        cmd.add("*:D");
        cmd.add("ResourceType:e");

        try {
            // If exec throws, logcatProcess keeps its previous value; the catches below absorb any
            // failure when waiting on or destroying it.
            logcatProcess = Runtime.getRuntime().exec(cmd.toArray(new String[cmd.size()]));
        } catch (Exception e) {
            Log.error(tag, "CollectorThread == >" + e.getMessage(), e);
        }
        if (!LogManager.isEnabled()) { // logcat only dumps once (-d) here, so wait for it to finish
            try {
                logcatProcess.waitFor();
                Log.debug(tag, "logcat process finished");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    logcatProcess.destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public final List<String> getAllProcesses() {
        ArrayList<String> results = new ArrayList<String>();

        Process proc = null;
        try {
            proc = Runtime.getRuntime().exec("ps");

            // The error stream is drained on its own thread so ps cannot stall on a full pipe;
            // only the stdout reader is joined, so results is complete once join returns.
            Thread err = new ProcessOutputReader(proc.getErrorStream());
            Thread in = new ProcessOutputReader(proc.getInputStream(), results);
            err.start();
            in.start();
            int exitValue = proc.waitFor();
            in.join();
            // A non-zero exit is only logged; whatever lines were read are still returned.
            if (exitValue != 0) {
                Log.error(tag, "getAllProcess proc.waitFor() != 0");
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            if (proc != null) {
                try {
                    proc.destroy();
                } catch (Exception e) {
                    Log.error(tag, "getAllProcess failed", e);
                }
            }
        }
        return results;
    }

    /**
     * Returns the user of the first process whose name equals pkg exactly, or null when none
     * matches.
     */
    public final String findUserOf(String pkg, List<ProcessInfo> infos) {
        String user = null;

        for (ProcessInfo info : infos) {
            if (info.name.equals(pkg)) {
                return info.user;
            }
        }

        return user;
    }

    public final String getLogPath() {
        String fullPath = new File(logDir, "sys_log.txt").getAbsolutePath();
        Log.debug(tag, "Log path is:" + fullPath);
        return fullPath;
    }

    public final List<ProcessInfo> parseProcesses(List<String> lines) {
        List<ProcessInfo> processes = new ArrayList<ProcessInfo>();
        // Starts at 1 to skip the ps header row.
        for (int i = 1; i < lines.size(); i++) {
            String[] comps = lines.get(i).split(" ");
            List<String> realComps = new ArrayList<>();
            for (String comp : comps) {
                // Splitting on single spaces leaves empty strings between runs of spaces; dropping
                // them turns "a   b" into the columns a and b.
                if (!"".equals(comp)) {
                    realComps.add(comp);
                }
            }
            // Only rows with exactly nine columns are kept, taking user, pid and ppid from columns
            // 0 to 2 and the name from column 8; a row whose name contains a space has more
            // columns and is skipped.
            if (realComps.size() == 9) {
                ProcessInfo info = new ProcessInfo();
                int pos = 0;
                info.user = realComps.get(pos);
                info.pid = realComps.get(++pos);
                info.ppid = realComps.get(++pos);
                info.name = realComps.get(8);
                processes.add(info);
            }
        }
        return processes;
    }

    public final void resolveLogDir() {
        LogManager logManager = new LogManager(getContext());
        String path = logManager.getCollectDir();

        logDir = path;
    }

    // Kills logcat processes that run under this app's user
    public final void killOldLogcat() {
        // The held handle is destroyed first, and the ps scan then catches logcat processes this
        // instance does not hold.
        if (logcatProcess != null) {
            logcatProcess.destroy();
        }
        List<String> processLines = getAllProcesses();

        List<ProcessInfo> processInfos = parseProcesses(processLines);

        Context context = getContext();
        String pkg = context.getPackageName();

        // A null user matches no row in the loop below, so nothing is killed when the app's own
        // process is not listed.
        String user = findUserOf(pkg, processInfos);

        for (ProcessInfo info : processInfos) {
            if (info.name.toLowerCase(Locale.US).equals("logcat") && info.user.equals(user)) {
                // A non-numeric pid throws NumberFormatException out of this method.
                int pid = Integer.parseInt(info.pid);
                android.os.Process.killProcess(pid);
            }
        }

    }

    /**
     * The argument goes straight to compress2, with a file limit of 4 set before compressing.
     */
    public void saveToLocal(int noYearNoTimeZone) {

        LogUtil.log(tag, "save2Local");
        LogManager logmng = new LogManager(getContext());
        logmng.setMaxFiles(4);
        File zip = logmng.compress2(noYearNoTimeZone);
        if (zip != null) {
            LogUtil.log(tag, "zip.getName():" + zip.getName());
        }

    }

    // for saving the sim card lock log.
    public void saveSimLockLog() {

        LogUtil.log(tag, "save2Local for sim card lock");
        LogManager logmng = new LogManager(getContext());
        File zip = logmng.archiveSimlockLog();
        if (zip != null) {
            LogUtil.log(tag, "zip.getName():" + zip.getName());
        }
        // The limit here is set after archiveSimlockLog returns, unlike saveToLocal, which sets it
        // before compressing.
        logmng.setMaxFiles(5);
    }

    public void setCollecting(boolean collecting) {
        this.collecting = collecting;
    }

    /**
     * Each call starts a new checker thread, so repeated calls while collecting run several
     * checkers at once.
     */
    public final void startSizeChecker() {
        if (collecting) {
            Thread sizeChecker = new Thread(new LogSizeChecker());
            sizeChecker.start();
        }
    }

    /**
     * logDir must be resolved before collectDeviceInfo and runLogcat, which both build paths from
     * it, and the checker comes last because it waits for the log file. Any exception skips the
     * remaining steps.
     */
    public void start2() {
        try {
            killOldLogcat();
            resolveLogDir();
            collectDeviceInfo();
            runLogcat();
            startSizeChecker();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void stop() {
        LogUtil.log(tag, "stop collect debug log");
        // A failure in the provider refresh is caught so that logcat is still killed below.
        try {
            Context context = GlobalState.getContext();
            LogCollectionController.getProvider().refreshState(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        killOldLogcat();
        // The checker notices this on its next loop check, after at most one 5-second sleep.
        collecting = false;
    }

    /**
     * Reads lines until end of stream and adds them to results when given; the one-argument form
     * only drains the stream.
     */
    public static class ProcessOutputReader extends Thread {
        public InputStream in;
        public List<String> results;

        public ProcessOutputReader(InputStream in) {
            this.in = in;
        }

        public ProcessOutputReader(InputStream in, List<String> results) {
            this.in = in;
            this.results = results;
        }

        @Override
        public void run() {
            InputStreamReader reader = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(reader);

            String line = null;
            try {
                while ((line = br.readLine()) != null) {
                    if (results != null) {
                        results.add(line);
                    }
                }
            } catch (IOException e1) {
                // ignore
            } finally {
                try {
                    br.close();
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Inner class so it can read the outer collecting flag and logDir through getLogPath.
     */
    public class LogSizeChecker implements Runnable {

        @Override
        public void run() {
            Log.debug(tag, "start run log size checker thread");
            File file = new File(getLogPath());
            // logcat may not have created the file yet, so it waits 3 seconds once and gives up if
            // the file is still missing.
            if (!file.exists() || !file.isFile()) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                if (!file.exists() || !file.isFile()) {
                    Log.debug(tag, "log file not exist, path is "
                            + (getLogPath()));
                    return;
                }
            }

            while (collecting) {
                // Compares the file length in bytes with the provider's getTimestamp value as the
                // size threshold; once reached, it resets the provider state and stops polling,
                // otherwise it checks again every 5 seconds.
                if (file.length() >= LogCollectionController.getProvider().getTimestamp()) {
                    Log.debug(
                            tag,
                            "file size " + file.length()
                                    + " exceed threshold, stop collect and show pop up");
                    LogCollectionController.getProvider().resetState(LogCollector.this.getContext());
                    break;
                }
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
