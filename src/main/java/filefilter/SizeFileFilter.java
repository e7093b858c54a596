/*
 * Accepts a file only when its byte length strictly exceeds the threshold given at construction.
 */
package filefilter;

import java.io.File;

@Deprecated
public class SizeFileFilter implements FileAcceptor {
    public long sizeThreshold;

    public SizeFileFilter(long sizeThreshold) {
        this.sizeThreshold = sizeThreshold;
    }

    @Override
    public boolean accept(File file) {
        return file.length() > sizeThreshold;
    }
}
