/*
 * Callbacks for scan results, pattern version updates and finished tasks.
 */
package com.pelsavio.mars.marssdk.scan;

public interface OnScanEventsListener {
    public void onReportResult(ScanResult result);
    public void onPatternUpdated(String version);
    public void onPTaskDone(PTaskResult result);
}
