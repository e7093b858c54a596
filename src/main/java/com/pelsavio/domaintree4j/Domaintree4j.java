/*
 * Stores domain patterns with their values in two trees and answers a lookup from the prefix tree
 * first, falling back to the suffix tree only when the prefix side yields null. Keys "*", keys
 * starting "*." and keys without ".*" go to the prefix tree; keys containing ".*" go to the suffix
 * tree.
 */
package com.pelsavio.domaintree4j;

import domaintree.PrefixTree;
import domaintree.SuffixTree;
import domaintree.TreeResult;

public class Domaintree4j {

    private PrefixTree prefix = new PrefixTree();
    private SuffixTree suffix = new SuffixTree();

    public Domaintree4j() {
    }

    public void add(String key, String value) {
        if (key.equals("*")) {
            prefix.add(key, value);
        } else if (key.indexOf("*.") == 0) {
            prefix.add(key, value);
        } else if (key.lastIndexOf(".*") >= 0) {
            // match type 1: the whole key, 2: the part before the trailing ".*"
            if (key.lastIndexOf("*") == 0) {
                suffix.tree.insert(key, value, 1);
            } else {
                int wildcardIndex = key.lastIndexOf(".*");
                if (wildcardIndex >= 0) {
                    // Example: "mail.example.*" is stored as "mail.example" with match type 2.
                    suffix.tree.insert(key.substring(0, wildcardIndex), value, 2);
                } else {
                    suffix.tree.insert(key, value, 1);
                }
            }
        } else {
            prefix.add(key, value);
        }
    }

    public String lookup(String key) {
        String matchValue = null;
        TreeResult preResult = prefix.tree.find(key);
        String preValue;
        // Match type 1 takes the exact value and any other positive type takes the wildcard value;
        // 0 or less falls back to the prefix default.
        if (preResult.matchType > 0) {
            preValue = preResult.matchType == 1 ? preResult.value : preResult.wildcardValue;
        } else {
            preValue = prefix.defaultValue;
        }
        if (preValue != null) {
            matchValue = preValue;
        } else {
            TreeResult sufResult = suffix.tree.find(key);
            if (sufResult.matchType > 0) {
                matchValue = sufResult.matchType == 1 ? sufResult.value : sufResult.wildcardValue;
            }
        }
        // Null when neither tree matches and the prefix default is null.
        return matchValue;
    }
}
