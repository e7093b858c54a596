/*
 * Holds the outcome of scanning one path and renders it as JSON. scanStatus is a bitmask that
 * combines local and MARS flags. resultMap holds string results under fixed and free-form keys,
 * infected holds a flat detection list, and fullInfected groups detections by name. The private
 * setters fill these fields, and the public getters and status tests read them back. toJson
 * combines them into a single object keyed by the path, with one section for the MARS scan and one
 * for the local scan.
 */
package com.pelsavio.mars.marssdk.scan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ScanResult {

    /**
     * Each status constant is a single distinct bit, so several can be ORed into scanStatus and
     * tested one at a time with a mask.
     */
    public static final long MARS_ECONTEXT = 0x00100;
    public static final long MARS_EPARAMS = 0x00200;
    public static final long MARS_ENETWORK = 0x00400;
    public static final long MARS_EMISSINGSAMPLE = 0x00800;
    public static final long MARS_ERESPONSECODE = 0x01000;
    public static final long MARS_EPARSERESULT = 0x02000;
    public static final long MARS_INVALIDAPK = 0x4000;
    public static final long MARS_DOHASHQUERY = 0x20000;
    public static final long MARS_MARSWITHCACHE = 0x40000;
    public static final long LOCAL_EREADFILE = 0x00008;
    public static final long LOCAL_EEXTRACT = 0x00010;
    public static final long LOCAl_EUNKNOWFILE = 0x00020;
    public static final long MARS_ETIMEOUT = 0x00040;
    public static final long MARS_SCANNED = 0x000080;
    public static final long LOCAL_SCANNED = 0x00004;
    public static final long SCAN_EXCEPTION = 0x00002;
    public static final long SCAN_CANCELLED = 0x00001;

    private static final String KEY_ENGINE_ERROR = "engine_error";
    private static final String KEY_SAMPLE_ERROR = "sample_error";
    private static final String KEY_LABEL = "label";
    private static final String KEY_PKGNAME = "pkgname";
    private static final String KEY_VERSIONCODE = "versioncode";
    public static final String KEY_LOCAL_VIRUSNAME = "localvirusname";
    public static final String KEY_LOCAL_MAJORTYPE = "localmajortype";
    public static final String KEY_LOCAL_MINORTYPE = "localminortype";
    private static final String KEY_FLAG = "SampleBasicFlag";
    private static final String KEY_DO_UNPACKER = "doUnPacker";
    private static final String KEY_DUMPED_DEX_RESULT = "dumpDexResult";
    private static final String KEY_DUMPED_DEX_TIME = "dumpDexTime";
    private static final String KEY_DUMP_DEX_STATUS = "dumpdex_status";

    /**
     * Bitmask of the flags above, for example 0x80 | 0x400 = 0x480 for a MARS scan that hit a
     * network error.
     */
    private long scanStatus;
    private String path;
    private String key;
    private String eMsg;
    private String elapse;
    private String cloudQueryErrorMsg;
    private long cloudQueryTime;

    /**
     * Stays null until the first detection is added, so callers must handle a null iterator rather
     * than an empty one.
     */
    private List<ScanDetail> infected;
    /**
     * Maps a name to the detections under it; stays null until addMoreInfected runs.
     */
    private Map<String, List<ScanDetail>> fullInfected;
    /**
     * Shared store for the fixed keys above and for any other key, which getValueByKey and the
     * MARS part of toJson both read.
     */
    private Map<String, String> resultMap;

    public ScanResult() {
        scanStatus = 0;
        key = null;
        eMsg = null;
        elapse = null;
        cloudQueryErrorMsg = null;
        cloudQueryTime = 0;

        infected = null;
        fullInfected = null;
        resultMap = new HashMap<String, String>();
    }

    private void addInfected(ScanDetail info) {
        if (infected == null)
            infected = new ArrayList<ScanDetail>();

        infected.add(info);
    }

    /**
     * Creates the map and the per-name list on first use. The put after add is what stores a newly
     * created list; for an existing list it re-puts the same reference.
     */
    private void addMoreInfected(String sdk, ScanDetail info) {
        if (fullInfected == null)
            fullInfected = new HashMap<String, List<ScanDetail>>();

        List<ScanDetail> sdks = fullInfected.get(sdk);
        if (sdks == null)
            sdks = new ArrayList<ScanDetail>();

        sdks.add(info);
        fullInfected.put(sdk, sdks);
    }

    private void addResult(String key, String result) {
        resultMap.put(key, result);
    }

    private void setCloudQueryErrorMsg(String msg) {
        cloudQueryErrorMsg = msg;
    }

    private void setCloudQueryTime(long time) {
            cloudQueryTime = time;
    }

    private void setErrorCode(String sEngineError, String sSampleError) {
        resultMap.put(KEY_ENGINE_ERROR, sEngineError);
        resultMap.put(KEY_SAMPLE_ERROR, sSampleError);
    }

    private void setKey(String s) {
        key = s;
    }

    private void seteMsg(String msg) {
        eMsg = msg;
    }

    private void setLabel(String label) {
        resultMap.put(KEY_LABEL, label);
    }

    /**
     * Splits "name:major:minor..." on ':'. Every field after the second is joined with commas, so
     * "A:B:C:D" stores name A, major B and minor "C,D". "A:" splits to a single field and stores
     * only the name. ":" splits to no fields and stores nothing.
     */
    private void setLocalVirusName(String localvirus) {
        if (localvirus.contains(":")) {
            String[] localinfo = localvirus.split(":");
            int len = localinfo.length;
            if (len == 2) {
                resultMap.put(KEY_LOCAL_VIRUSNAME, localinfo[0]);
                resultMap.put(KEY_LOCAL_MAJORTYPE, localinfo[1]);
            } else if (len >= 3) {
                resultMap.put(KEY_LOCAL_VIRUSNAME, localinfo[0]);
                resultMap.put(KEY_LOCAL_MAJORTYPE, localinfo[1]);
                StringBuilder str = new StringBuilder();
                for (int i = 2; i < len; i++) {
                    if (i > 2)
                        str.append(",");
                    str.append(localinfo[i]);
                }
                resultMap.put(KEY_LOCAL_MINORTYPE, str.toString());
            } else if (len == 1) {
                resultMap.put(KEY_LOCAL_VIRUSNAME, localinfo[0]);
            }
        } else {
            resultMap.put(KEY_LOCAL_VIRUSNAME, localvirus);
        }
    }

    private void setPath(String s) {
        path = s;
    }

    private void setPkgName(String pkgname) {
        resultMap.put(KEY_PKGNAME, pkgname);
    }

    private void setScanStatus(long state) {
        scanStatus = state;
    }

    /**
     * Locale.US keeps the digits ASCII, so getVersionCode can always parse what is stored here.
     */
    private void setVersionCode(int versioncode) {
        resultMap.put(KEY_VERSIONCODE,
                String.format(Locale.US, "%d", versioncode));
    }

    public String getDoUnpacker() {
        return resultMap.get(KEY_DO_UNPACKER);
    }

    public String getDumpedDexResult() {
        return resultMap.get(KEY_DUMPED_DEX_RESULT);
    }

    public String getDumpedDexTime() {
        return resultMap.get(KEY_DUMPED_DEX_TIME);
    }

    public long getCloudQueryTime() {
        return cloudQueryTime;
    }

    public String getEngineError() {
        return resultMap.get(KEY_ENGINE_ERROR);
    }

    public String getFlag() {
        return resultMap.get(KEY_FLAG);
    }

    /**
     * Returns null, not an empty iterator, when no detection was ever added.
     */
    public Iterator<ScanDetail> getInfected() {
        Iterator<ScanDetail> iter = null;
        if (infected != null)
            iter = infected.iterator();
        return iter;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return resultMap.get(KEY_LABEL);
    }

    public String getLocalMajorType() {
        return resultMap.get(KEY_LOCAL_MAJORTYPE);
    }

    public String getLocalMinoType() {
        return resultMap.get(KEY_LOCAL_MINORTYPE);
    }

    public String getLocalVirusName() {
        return resultMap.get(KEY_LOCAL_VIRUSNAME);
    }

    public String getNetworkErrorMsg() {
        return cloudQueryErrorMsg;
    }

    public String getPath() {
        return path;
    }

    public String getPkgName() {
        return resultMap.get(KEY_PKGNAME);
    }

    public String getSampleError() {
        return resultMap.get(KEY_SAMPLE_ERROR);
    }

    public long getScanStatus() {
        return scanStatus;
    }

    /**
     * elapse is a nanosecond count with an "ns" suffix. "2500000000ns" yields 2500000000 / 1000000
     * = 2500 ms. Any other suffix yields 0, and elapse must have been set before this is called.
     */
    public long getScanTime() {
        long t = 0;
        if (elapse.length() != 0 && elapse.endsWith("ns"))
            t = Long.parseLong(elapse.substring(0, elapse.length() - 2)) / 1000000;
        return t;
    }

    public String getValueByKey(String key) {
        if (resultMap.containsKey(key))
            return resultMap.get(key);
        else
            return null;
    }

    /**
     * Returns -1 both when no version code was stored and when the stored text does not parse as
     * an int.
     */
    public int getVersionCode() {
        String tmp = resultMap.get(KEY_VERSIONCODE);
        int versionCode = -1;
        if (tmp != null) {
            try {
                versionCode = Integer.parseInt(tmp);
            } catch (Exception e) {
                versionCode = -1;
            }
        }
        return versionCode;
    }

    public String geteMsg() {
        return eMsg;
    }

    public boolean isLocalScanned() {
        long flag = scanStatus;
        return ((flag & LOCAL_SCANNED) != 0);
    }

    public boolean isMarsScanned() {
        long flag = scanStatus;
        return ((flag & MARS_SCANNED) != 0);
    }

    public boolean isMissingSample() {
        long flag = scanStatus;
        return ((flag & MARS_EMISSINGSAMPLE) != 0);
    }

    /**
     * True when none of the three local error bits is set, even if LOCAL_SCANNED itself is clear.
     */
    public boolean localScanSuccess() {
        long flag = scanStatus;
        long error = (LOCAL_EREADFILE | LOCAL_EEXTRACT | LOCAl_EUNKNOWFILE);
        return ((flag & error) == 0);
    }

    /**
     * Only these five bits count as a MARS failure. MARS_ECONTEXT, MARS_EMISSINGSAMPLE and the
     * other MARS bits do not affect the result.
     */
    public boolean marsScanSuccess() {
        long flag = scanStatus;
        long error =
                (MARS_EPARSERESULT | MARS_ERESPONSECODE | MARS_ENETWORK |
                        MARS_EPARAMS | MARS_ETIMEOUT);
        return ((flag & error) == 0);
    }

    public boolean scanException() {
        long flag = scanStatus;
        return ((flag & SCAN_EXCEPTION) != 0);
    }

    /**
     * A cancelled scan yields only the path and the elapsed time. Otherwise the mars field is a
     * JSON array, or the text null when MARS never ran, and the local field is always an array.
     */
    public String toJson(){

        String jMarsResult;
        String jLocalResult;

        if ( (scanStatus&SCAN_CANCELLED)!=0 )
            return String.format("{\"%s\" : { \"elapse\" : \"%sns\", \"result\" : \"cancelled\"}}", path, elapse);

        if ( isMarsScanned() ) {
            if ( marsScanSuccess() ) {
                StringBuilder builder = new StringBuilder();
                int count = 0;
                builder.append('[');

                // Every resultMap entry not reserved for the local section or the top-level fields
                // becomes one object. The order follows HashMap iteration, not insertion.
                if ( resultMap.size()>0 ) {
                    Set<String> set = resultMap.keySet();
                    for (String key : set) {
                        // skip local information
                        if (key.equals(KEY_LOCAL_MAJORTYPE)) continue;
                        if (key.equals(KEY_LOCAL_MINORTYPE)) continue;
                        if (key.equals(KEY_LOCAL_VIRUSNAME)) continue;
                        // endsWith drops every key ending in "label", not only the label key
                        // itself.
                        if (key.endsWith(KEY_LABEL)) continue;

                        if (key.equals(KEY_PKGNAME)) continue;
                        if (key.equals(KEY_VERSIONCODE)) continue;

                        if (count > 0)
                            builder.append(", ");
                        // The value for this key is placed inside braces without quotes, so it
                        // must already be JSON object members.
                        if ( key.equals("a230") )
                            builder.append(String.format("{\"%s\" : {%s}}", key, resultMap.get(key)));
                        else
                            builder.append(String.format("{\"%s\" : \"%s\"}", key, resultMap.get(key)));
                        count++;
                    }

                    // The array gets an N/A entry when every key was skipped, so it never starts
                    // with the key or time entry alone.
                    if ( count == 0 )
                        builder.append("{\"result\" : \"N/A\"}");
                } else {
                    builder.append("{\"result\" : \"N/A\"}");
                }

                if (key != null)
                    builder.append(String.format(", {\"key\" : \"%s\"}", key));
                // The time entry is always present and closes the array; the key entry comes
                // before it only when key is set.
                builder.append(String.format(Locale.US, ", {\"time\" : %d}", cloudQueryTime));

                builder.append("]");
                jMarsResult = builder.toString();
            } else {
                jMarsResult = String.format("[{\"result\" : \"fail\"}, {\"error msg\" : \"%s\"}]", cloudQueryErrorMsg);
            }
        } else {
            jMarsResult = null;
        }

        if ( isLocalScanned() ) {
            if ( localScanSuccess() ) {
                StringBuilder builder = new StringBuilder();
                builder.append('[');

                // Without a local virus name the local section reports "normal", even if
                // detections were added.
                if (resultMap.containsKey(KEY_LOCAL_VIRUSNAME)) {

                    builder.append("{\"virus name\" : \"");
                    builder.append(resultMap.get(KEY_LOCAL_VIRUSNAME));
                    builder.append("\"}");

                    if (resultMap.containsKey(KEY_LOCAL_MAJORTYPE)) {
                        builder.append(", {\"major type\" : \"");
                        builder.append(resultMap.get(KEY_LOCAL_MAJORTYPE));
                        builder.append("\"}");
                    }

                    if (resultMap.containsKey(KEY_LOCAL_MINORTYPE)) {
                        builder.append(", {\"minor type\" : \"");
                        builder.append(resultMap.get(KEY_LOCAL_MINORTYPE));
                        builder.append("\"}");
                    }

                    if (infected != null) {
                        builder.append(", {\"detection\" : { ");
                        // The flat detection list is nested under the local virus name, for
                        // example {"detection" : { "A" : [...]}}.
                        builder.append(String.format("\"%s\" : [", getLocalVirusName()));
                        for (int j = 0; j < infected.size(); j++) {
                            if (j > 0) builder.append(",");
                            builder.append(infected.get(j).toJson());
                        }
                        builder.append("]}}");
                    }

                    if (fullInfected != null) {
                        builder.append(", {\"detectionList\" : [");
                        Set<String> set = fullInfected.keySet();
                        for ( String artName : set ) {
                            builder.append(String.format("{\"local\" : \"%s\", \"localDetection\":[", artName));
                            List<ScanDetail> sameArt = fullInfected.get(artName);
                            if ( sameArt != null ) {
                                for (int i=0; i<sameArt.size(); i++) {
                                    if ( i > 0 ) builder.append(",");
                                    builder.append(sameArt.get(i).toJson());
                                }
                            }
                            builder.append("]},");
                        }
                        // Each group ends with "]},", so the final comma is removed before the
                        // array closes.
                        if (builder.charAt(builder.length()-1) == ',')
                            builder.deleteCharAt(builder.length()-1);
                        builder.append("]}");
                    }
                } else {
                    builder.append("{\"result\" : \"normal\"}");
                }

                builder.append("]");
                jLocalResult = builder.toString();
            } else {
                jLocalResult = "[{\"result\" : \"fail\"}]";
            }
        }
        else {
            jLocalResult = "[{\"result\" : \"N/A\"}]";
        }

        // Missing map values appear as the text null. doUnpacker defaults to "false",
        // dumpdex_status defaults to "0", and version is -1 when absent.
        return String.format(Locale.US, "{\"%s\" : "
                        + "{\"engine_error\" : \"%s\", "
                        + "\"sample_error\" :\" %s\", "
                        + "\"mars\" : %s, \"local\" : %s, \"status\" : %d, \"missing sample\" : \"%s\", "
                        + "\"exception\" : \"%s\", \"scan msg\" : \"%s\", "
                        + "\"pkgname\" : \"%s\", \"version\" : %d, \"label\" : \"%s\", "
                        + "\"elapsed\" : \"%s\", \"sampleBasicFlag\" : \"%s\", \"doUnpacker\" : \"%s\", "
                        + " \"dumpedDexResult\" : \"%s\","
                        + "\"dumpedDexTime\" : \"%s\","
                        + "\"dumpdex_status\" : \"%s\"}}",
                path,
                getEngineError(),
                getSampleError(),
                jMarsResult,
                jLocalResult,
                scanStatus,
                isMissingSample() ? "true" : "false",
                scanException() ? "true" : "false",
                eMsg,
                getPkgName(),
                getVersionCode(),
                getLabel(),
                elapse,
                getFlag(),
                getDoUnpacker()!=null ? getDoUnpacker() : "false",
                getDumpedDexResult(), getDumpedDexTime(),
                resultMap.get(KEY_DUMP_DEX_STATUS)!=null ? resultMap.get(KEY_DUMP_DEX_STATUS) : "0");
    }

    @Override
    public String toString() {
        return toJson();
    }
}
