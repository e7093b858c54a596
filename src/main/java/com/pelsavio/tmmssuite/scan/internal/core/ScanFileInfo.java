/*
 * Holds the result of scanning one file as public mutable fields: its path and size, external,
 * virus and fake flags, reported virus name and types, a behavior string and a trusted flag.
 */
package com.pelsavio.tmmssuite.scan.internal.core;

public class ScanFileInfo {

    public String filePath = null;
    public long fileSize = 0;
    public boolean isExternal = false;
    public boolean isVirus = false;
    public boolean isFake = false;
    public String virusName = null;
    public String virusMajorType = null;
    public String virusMinorType = null;
    public String behavior = null;
    /**
     * Has no initializer, so it starts false like the other flags.
     */
    public boolean trusted;

    @Override
    public String toString() {
        // The trusted field is printed under the label "bTrusted", so text that searches this
        // output must use that label.
        return "filePath: " + filePath + ", fileSize: " + fileSize
                + ", isExternal: " + isExternal + ", isVirus: " + isVirus
                + ", isFake: " + isFake + ", virusName: " + virusName
                + ", virusMajorType: " + virusMajorType + ", virusMinorType: "
                + virusMinorType + ", bTrusted: " + trusted + ", behavior: "
                + behavior;
    }
}
