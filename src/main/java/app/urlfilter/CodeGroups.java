/*
 * Fixed integer code groups, each kept as an array. Groups A, B and C are also exposed as lists.
 * getList maps category 0, 1 or 2 to list A, B or C, and returns one shared empty list for any
 * other value.
 */
package app.urlfilter;

import app.evdevan.WtpPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CodeGroups {
    public static final int[] SIZES = new int[]{ 50, 65, 80};

    public static final Integer[] GROUP_A = new Integer[]{1, 3, 6, 8, 9, 11, 25, 26, 14, 39, 73, 76, 82};
    public static final Integer[] GROUP_B = new Integer[]{1, 3, 4, 5, 6, 8, 9, 11, 14, 15, 16, 22, 25, 26, 35, 39, 47, 59, 63, 73, 76, 82};
    public static final Integer[] GROUP_C = new Integer[]{1, 3, 4, 5, 6, 8, 9, 10, 11, 14, 15, 16, 22, 25, 26, 33, 35, 39, 42, 47, 43, 50, 51, 52, 53, 55, 56, 57, 58, 59, 63, 69, 70, 71, 73, 76, 82};

    public static final Integer[] SHORT_GROUP = new Integer[]{1, 5, 6, 3, 4};

    public static final Integer[] LONG_GROUP = new Integer[]{42, 51, 82, 52, 39, 53, 57, 43, 47, 55, 73, 70, 56, 71, 69, 50, 76};

    public static final Integer[] MEDIUM_GROUP = new Integer[]{16, 22, 63, 9, 25, 26, 35, 10, 14, 15};

    public static final Integer[] TAIL_GROUP = new Integer[]{8, 59, 11, 33, 58};

    /**
     * Arrays.asList wraps the array without copying it: the list has a fixed size, and a set on
     * the list writes through to the array.
     */
    public static final List<Integer> LIST_A = Arrays.asList(GROUP_A);
    public static final List<Integer> LIST_B = Arrays.asList(GROUP_B);
    public static final List<Integer> LIST_C = Arrays.asList(GROUP_C);
    public static final List<Integer> EMPTY_LIST = new ArrayList<>();


    public static List<Integer> getList(int category) {
        // This call runs on every lookup, before the switch, and the list chosen does not depend
        // on it.
        WtpPreferences.loadPcCategories();

        switch (category) {
            case 0:
                return CodeGroups.LIST_A;
            case 1:
                return CodeGroups.LIST_B;
            case 2:
                return CodeGroups.LIST_C;
        }
        return CodeGroups.EMPTY_LIST;
    }

}
