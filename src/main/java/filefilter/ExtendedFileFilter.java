/*
 * Adds an integer value and a phase and score description to file acceptance.
 */
package filefilter;

public interface ExtendedFileFilter extends FileAcceptor {
    int getValue();

    String describe(String phase, int score);
}
