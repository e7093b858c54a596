/*
 * Maps numeric codes to Android string resource IDs, using each code as an array index. Block type
 * codes 0–98 index blockTypeNames, which has 99 entries. Risk codes 0–3 index riskTypeNames, which
 * has 4 entries. Only risk codes have a lookup method here, and it clamps bad codes. Any direct
 * index into blockTypeNames must stay within 0–98 or the array access throws.
 */
package app.blockpage;

import androidx.annotation.StringRes;

import com.pelsavio.entsecurity.R;

public class TypeNameResources {
    /**
     * Entry i holds block_type_name_i, so the array position is the code mapping. Inserting,
     * removing or reordering an entry shifts the name shown for every later code. A new block type
     * must be appended at the end so existing codes keep their names.
     */
    public static @StringRes int[] blockTypeNames = new int[] {

        R.string.block_type_name_0,
        R.string.block_type_name_1,
        R.string.block_type_name_2,
        R.string.block_type_name_3,
        R.string.block_type_name_4,
        R.string.block_type_name_5,
        R.string.block_type_name_6,
        R.string.block_type_name_7,
        R.string.block_type_name_8,
        R.string.block_type_name_9,
        R.string.block_type_name_10,
        R.string.block_type_name_11,
        R.string.block_type_name_12,
        R.string.block_type_name_13,
        R.string.block_type_name_14,
        R.string.block_type_name_15,
        R.string.block_type_name_16,
        R.string.block_type_name_17,
        R.string.block_type_name_18,
        R.string.block_type_name_19,
        R.string.block_type_name_20,
        R.string.block_type_name_21,
        R.string.block_type_name_22,
        R.string.block_type_name_23,
        R.string.block_type_name_24,
        R.string.block_type_name_25,
        R.string.block_type_name_26,
        R.string.block_type_name_27,
        R.string.block_type_name_28,
        R.string.block_type_name_29,
        R.string.block_type_name_30,
        R.string.block_type_name_31,
        R.string.block_type_name_32,
        R.string.block_type_name_33,
        R.string.block_type_name_34,
        R.string.block_type_name_35,
        R.string.block_type_name_36,
        R.string.block_type_name_37,
        R.string.block_type_name_38,
        R.string.block_type_name_39,
        R.string.block_type_name_40,
        R.string.block_type_name_41,
        R.string.block_type_name_42,
        R.string.block_type_name_43,
        R.string.block_type_name_44,
        R.string.block_type_name_45,
        R.string.block_type_name_46,
        R.string.block_type_name_47,
        R.string.block_type_name_48,
        R.string.block_type_name_49,
        R.string.block_type_name_50,
        R.string.block_type_name_51,
        R.string.block_type_name_52,
        R.string.block_type_name_53,
        R.string.block_type_name_54,
        R.string.block_type_name_55,
        R.string.block_type_name_56,
        R.string.block_type_name_57,
        R.string.block_type_name_58,
        R.string.block_type_name_59,
        R.string.block_type_name_60,
        R.string.block_type_name_61,
        R.string.block_type_name_62,
        R.string.block_type_name_63,
        R.string.block_type_name_64,
        R.string.block_type_name_65,
        R.string.block_type_name_66,
        R.string.block_type_name_67,
        R.string.block_type_name_68,
        R.string.block_type_name_69,
        R.string.block_type_name_70,
        R.string.block_type_name_71,
        R.string.block_type_name_72,
        R.string.block_type_name_73,
        R.string.block_type_name_74,
        R.string.block_type_name_75,
        R.string.block_type_name_76,
        R.string.block_type_name_77,
        R.string.block_type_name_78,
        R.string.block_type_name_79,
        R.string.block_type_name_80,
        R.string.block_type_name_81,
        R.string.block_type_name_82,
        R.string.block_type_name_83,
        R.string.block_type_name_84,
        R.string.block_type_name_85,
        R.string.block_type_name_86,
        R.string.block_type_name_87,
        R.string.block_type_name_88,
        R.string.block_type_name_89,
        R.string.block_type_name_90,
        R.string.block_type_name_91,
        R.string.block_type_name_92,
        R.string.block_type_name_93,
        R.string.block_type_name_94,
        R.string.block_type_name_95,
        R.string.block_type_name_96,
        R.string.block_type_name_97,
        R.string.block_type_name_98,
    };

    /**
     * Follows the same rule, where position equals risk code. Its length of 4 is the bound that
     * getRiskTypeName checks, so adding an entry here widens the accepted range automatically.
     */
    public static @StringRes int[] riskTypeNames = new int[] {
        R.string.risk_type_name_0,
        R.string.risk_type_name_1,
        R.string.risk_type_name_2,
        R.string.risk_type_name_3,
    };


    /**
     * Worked examples: getRiskTypeName(2) returns risk_type_name_2. Both -1 and 4 fail the range
     * test and become 0, so an unknown code shows the first risk name instead of throwing
     * ArrayIndexOutOfBoundsException.
     */
    public static @StringRes int getRiskTypeName(int riskTypeCode) {

        //  Ensure the index is normalized to a valid code to prevent possible IndexOutOfBounds exception
        riskTypeCode = riskTypeCode >= 0 && riskTypeCode < riskTypeNames.length ? riskTypeCode : 0;

        return riskTypeNames[riskTypeCode];
    }
}
