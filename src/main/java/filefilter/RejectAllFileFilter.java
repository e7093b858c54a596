/*
 * File acceptor whose accept method returns false for every file.
 */
package filefilter;

import java.io.File;

public class RejectAllFileFilter implements FileAcceptor {
    @Override
    public boolean accept(File file) {
        return false;
    }
}
