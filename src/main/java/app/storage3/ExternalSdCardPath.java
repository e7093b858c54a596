/*
 * Reads a switch file relative to the working directory and returns /HWUserData only when its
 * first byte is the character '1'; any other content, a missing file or a read error yields null.
 */
package app.storage3;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Returns the HWUserData path when the hardware switch reports '1', otherwise null.
 */
public abstract class ExternalSdCardPath {

    public static String getHwUserDataPath() {
        FileInputStream fis = null;
        String result = null;
        try {
            final File DataPositionDetectSwitch = new File("./dev/hw_extern_sdcard");
            fis = new FileInputStream(DataPositionDetectSwitch);
            byte[] bytes = new byte[2];
            // An empty file leaves bytes[0] at 0, which fails the check.
            fis.read(bytes);
            if ('1' == ((char) bytes[0])) {
                result = "/HWUserData";
            }
        } catch (Exception e) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return result;
    }
}
