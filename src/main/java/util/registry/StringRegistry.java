/*
 * Holds one process-wide set of strings, in which each string is kept once.
 */
package util.registry;

import java.util.HashSet;

public class StringRegistry {

    public static HashSet<String> entries = new HashSet<String>();
}
