package crypto.oid;

import oids.Asn1Oids;

import asn1.ObjectIdentifier;

/**
 * Object identifiers below the arcs 1.3.132.0 and 1.3.132.1.
 */
public interface OidConstants {
    /**
     * Interface fields are implicitly public static final. Each base arc must be declared before
     * the constants that branch from it.
     */
    ObjectIdentifier ARC_0 = new ObjectIdentifier("1.3.132.0");
    /**
     * branch appends arcs to the base. For example, ARC_0.branch("1") is 1.3.132.0.1.
     */
    ObjectIdentifier ARC_0_1 = ARC_0.branch("1");
    ObjectIdentifier ARC_0_2 = ARC_0.branch("2");
    ObjectIdentifier ARC_0_3 = ARC_0.branch("3");
    ObjectIdentifier ARC_0_4 = ARC_0.branch("4");
    ObjectIdentifier ARC_0_5 = ARC_0.branch("5");
    ObjectIdentifier ARC_0_6 = ARC_0.branch("6");
    ObjectIdentifier ARC_0_7 = ARC_0.branch("7");
    ObjectIdentifier ARC_0_8 = ARC_0.branch("8");
    ObjectIdentifier ARC_0_9 = ARC_0.branch("9");
    ObjectIdentifier ARC_0_10 = ARC_0.branch("10");
    /**
     * Numbering skips 11 through 14 and 18 through 21. No constants exist for those arcs.
     */
    ObjectIdentifier ARC_0_15 = ARC_0.branch("15");
    ObjectIdentifier ARC_0_16 = ARC_0.branch("16");
    ObjectIdentifier ARC_0_17 = ARC_0.branch("17");
    ObjectIdentifier ARC_0_22 = ARC_0.branch("22");

    ObjectIdentifier ARC_0_23 = ARC_0.branch("23");
    ObjectIdentifier ARC_0_24 = ARC_0.branch("24");
    ObjectIdentifier ARC_0_25 = ARC_0.branch("25");
    ObjectIdentifier ARC_0_26 = ARC_0.branch("26");
    ObjectIdentifier ARC_0_27 = ARC_0.branch("27");
    ObjectIdentifier ARC_0_28 = ARC_0.branch("28");
    ObjectIdentifier ARC_0_29 = ARC_0.branch("29");
    ObjectIdentifier ARC_0_30 = ARC_0.branch("30");
    ObjectIdentifier ARC_0_31 = ARC_0.branch("31");
    ObjectIdentifier ARC_0_32 = ARC_0.branch("32");
    ObjectIdentifier ARC_0_33 = ARC_0.branch("33");
    ObjectIdentifier ARC_0_34 = ARC_0.branch("34");
    ObjectIdentifier ARC_0_35 = ARC_0.branch("35");
    ObjectIdentifier ARC_0_36 = ARC_0.branch("36");
    ObjectIdentifier ARC_0_37 = ARC_0.branch("37");
    ObjectIdentifier ARC_0_38 = ARC_0.branch("38");
    ObjectIdentifier ARC_0_39 = ARC_0.branch("39");
    /**
     * These two fields alias the Asn1Oids constants rather than building new identifiers.
     */
    ObjectIdentifier REUSED_OID_FIRST = Asn1Oids.SHARED_OID_FIRST;
    ObjectIdentifier REUSED_OID_SECOND = Asn1Oids.SHARED_OID_SECOND;

    ObjectIdentifier ARC_1 = new ObjectIdentifier("1.3.132.1");
    /**
     * A branch string may hold several arcs. "11.0" gives 1.3.132.1.11.0.
     */
    ObjectIdentifier ARC_1_11_0 = ARC_1.branch("11.0");
    ObjectIdentifier ARC_1_11_1 = ARC_1.branch("11.1");
    ObjectIdentifier ARC_1_11_2 = ARC_1.branch("11.2");
    ObjectIdentifier ARC_1_11_3 = ARC_1.branch("11.3");

    ObjectIdentifier ARC_1_14_0 = ARC_1.branch("14.0");
    ObjectIdentifier ARC_1_14_1 = ARC_1.branch("14.1");
    ObjectIdentifier ARC_1_14_2 = ARC_1.branch("14.2");
    ObjectIdentifier ARC_1_14_3 = ARC_1.branch("14.3");

    ObjectIdentifier ARC_1_15_0 = ARC_1.branch("15.0");
    ObjectIdentifier ARC_1_15_1 = ARC_1.branch("15.1");
    ObjectIdentifier ARC_1_15_2 = ARC_1.branch("15.2");
    ObjectIdentifier ARC_1_15_3 = ARC_1.branch("15.3");

    ObjectIdentifier ARC_1_16_0 = ARC_1.branch("16.0");
    ObjectIdentifier ARC_1_16_1 = ARC_1.branch("16.1");
    ObjectIdentifier ARC_1_16_2 = ARC_1.branch("16.2");
    ObjectIdentifier ARC_1_16_3 = ARC_1.branch("16.3");
}
