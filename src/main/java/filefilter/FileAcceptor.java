/*
 * Declares the single check that decides whether a given file is accepted.
 */
package filefilter;

import java.io.File;

public interface FileAcceptor {
    boolean accept(File f);
}
