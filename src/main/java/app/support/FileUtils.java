/*
 * Reads a whole regular file into memory. Returns null when the path is missing, is not a regular
 * file, or any read fails.
 */
package app.support;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import app.zenderen.AndroidUtils;

public class FileUtils {
  public static byte[] readBytes(File file) {
    if (!file.exists() || !file.isFile()) {
      return null;
    }

    ByteArrayOutputStream baos = new ByteArrayOutputStream((int) file.length());

    BufferedInputStream bis = null;
    byte[] buff = new byte[1024];
    byte[] output;
    try {
      bis = new BufferedInputStream(new FileInputStream(file));
      int len = 0;
      // Copies 1024-byte chunks until read returns -1; the buffer is presized to the file length,
      // so it normally needs no growth.
      while (-1 != (len = bis.read(buff, 0, buff.length))) {
        baos.write(buff, 0, len);
      }

      output = baos.toByteArray();
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    } finally {
      AndroidUtils.closeQuietly(bis);
      AndroidUtils.closeQuietly(baos);
    }

    return output;
  }
}
