package com.pelsavio.domaintree4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Private-app domains → connector group: exact names, "*.x" below x, "x.*" under any suffix, "*" default. */
public class Domaintree4jTest {
    @Test
    public void lookupPrefersExactThenWildcardThenSuffixPattern() {
        Domaintree4j tree = new Domaintree4j();
        tree.add("git.corp.test", "g1");
        tree.add("*.corp.test", "g2");
        tree.add("intranet.*", "g3");
        assertEquals("g1", tree.lookup("git.corp.test"));
        assertEquals("g2", tree.lookup("wiki.eu.corp.test"));
        assertNull(tree.lookup("corp.test"));
        assertEquals("g3", tree.lookup("intranet.example.org"));
        assertNull(tree.lookup("www.example.org"));

        tree.add("*", "g0");
        assertEquals("g0", tree.lookup("www.example.org"));
        assertEquals("g0", tree.lookup("intranet.example.org"));
    }
}
