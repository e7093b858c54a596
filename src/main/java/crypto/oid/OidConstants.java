/*
 * Declares shared object-identifier constants. Two roots are parsed from dotted strings, and every
 * other identifier is derived from one of them with branch, which appends one or more arcs, so
 * each field's value is its root followed by the numbers in its name. Two more fields point at
 * existing X9ObjectIdentifiers instances instead of creating identifiers. As interface fields, all
 * are implicitly public, static and final, and they are built once, in declaration order, when the
 * interface is first initialized.
 */
package crypto.oid;

import org.spongycastle.asn1.x9.X9ObjectIdentifiers;

import org.spongycastle.asn1.ASN1ObjectIdentifier;

/**
 * Object identifiers below the arcs 1.3.132.0 and 1.3.132.1.
 */
public interface OidConstants {
    /**
     * Must stay declared above the ARC_0_ fields, because they dereference it while initializing.
     * A malformed arc string in any branch call makes the interface's initialization fail, not a
     * later use of the constant.
     */
    ASN1ObjectIdentifier ARC_0 = new ASN1ObjectIdentifier("1.3.132.0");
    /**
     * ARC_0.branch("1") yields 1.3.132.0.1, and the same rule gives ARC_0_39 the value
     * 1.3.132.0.39. Arcs 11 to 14 and 18 to 21 have no field here.
     */
    ASN1ObjectIdentifier ARC_0_1 = ARC_0.branch("1");
    ASN1ObjectIdentifier ARC_0_2 = ARC_0.branch("2");
    ASN1ObjectIdentifier ARC_0_3 = ARC_0.branch("3");
    ASN1ObjectIdentifier ARC_0_4 = ARC_0.branch("4");
    ASN1ObjectIdentifier ARC_0_5 = ARC_0.branch("5");
    ASN1ObjectIdentifier ARC_0_6 = ARC_0.branch("6");
    ASN1ObjectIdentifier ARC_0_7 = ARC_0.branch("7");
    ASN1ObjectIdentifier ARC_0_8 = ARC_0.branch("8");
    ASN1ObjectIdentifier ARC_0_9 = ARC_0.branch("9");
    ASN1ObjectIdentifier ARC_0_10 = ARC_0.branch("10");
    ASN1ObjectIdentifier ARC_0_15 = ARC_0.branch("15");
    ASN1ObjectIdentifier ARC_0_16 = ARC_0.branch("16");
    ASN1ObjectIdentifier ARC_0_17 = ARC_0.branch("17");
    ASN1ObjectIdentifier ARC_0_22 = ARC_0.branch("22");

    ASN1ObjectIdentifier ARC_0_23 = ARC_0.branch("23");
    ASN1ObjectIdentifier ARC_0_24 = ARC_0.branch("24");
    ASN1ObjectIdentifier ARC_0_25 = ARC_0.branch("25");
    ASN1ObjectIdentifier ARC_0_26 = ARC_0.branch("26");
    ASN1ObjectIdentifier ARC_0_27 = ARC_0.branch("27");
    ASN1ObjectIdentifier ARC_0_28 = ARC_0.branch("28");
    ASN1ObjectIdentifier ARC_0_29 = ARC_0.branch("29");
    ASN1ObjectIdentifier ARC_0_30 = ARC_0.branch("30");
    ASN1ObjectIdentifier ARC_0_31 = ARC_0.branch("31");
    ASN1ObjectIdentifier ARC_0_32 = ARC_0.branch("32");
    ASN1ObjectIdentifier ARC_0_33 = ARC_0.branch("33");
    ASN1ObjectIdentifier ARC_0_34 = ARC_0.branch("34");
    ASN1ObjectIdentifier ARC_0_35 = ARC_0.branch("35");
    ASN1ObjectIdentifier ARC_0_36 = ARC_0.branch("36");
    ASN1ObjectIdentifier ARC_0_37 = ARC_0.branch("37");
    ASN1ObjectIdentifier ARC_0_38 = ARC_0.branch("38");
    ASN1ObjectIdentifier ARC_0_39 = ARC_0.branch("39");
    /**
     * These two fields alias the X9ObjectIdentifiers constants rather than building new identifiers.
     */
    ASN1ObjectIdentifier REUSED_OID_FIRST = X9ObjectIdentifiers.prime192v1;
    /**
     * No new instance is made, so comparing with == against the X9ObjectIdentifiers fields holds.
     */
    ASN1ObjectIdentifier REUSED_OID_SECOND = X9ObjectIdentifiers.prime256v1;

    /**
     * Its children use two-component branch strings. For example, ARC_1.branch("11.0") adds the
     * arcs 11 and 0 and yields 1.3.132.1.11.0. Each of the groups 11, 14, 15 and 16 holds exactly
     * the sub-arcs 0 to 3.
     */
    ASN1ObjectIdentifier ARC_1 = new ASN1ObjectIdentifier("1.3.132.1");
    ASN1ObjectIdentifier ARC_1_11_0 = ARC_1.branch("11.0");
    ASN1ObjectIdentifier ARC_1_11_1 = ARC_1.branch("11.1");
    ASN1ObjectIdentifier ARC_1_11_2 = ARC_1.branch("11.2");
    ASN1ObjectIdentifier ARC_1_11_3 = ARC_1.branch("11.3");

    ASN1ObjectIdentifier ARC_1_14_0 = ARC_1.branch("14.0");
    ASN1ObjectIdentifier ARC_1_14_1 = ARC_1.branch("14.1");
    ASN1ObjectIdentifier ARC_1_14_2 = ARC_1.branch("14.2");
    ASN1ObjectIdentifier ARC_1_14_3 = ARC_1.branch("14.3");

    ASN1ObjectIdentifier ARC_1_15_0 = ARC_1.branch("15.0");
    ASN1ObjectIdentifier ARC_1_15_1 = ARC_1.branch("15.1");
    ASN1ObjectIdentifier ARC_1_15_2 = ARC_1.branch("15.2");
    ASN1ObjectIdentifier ARC_1_15_3 = ARC_1.branch("15.3");

    ASN1ObjectIdentifier ARC_1_16_0 = ARC_1.branch("16.0");
    ASN1ObjectIdentifier ARC_1_16_1 = ARC_1.branch("16.1");
    ASN1ObjectIdentifier ARC_1_16_2 = ARC_1.branch("16.2");
    ASN1ObjectIdentifier ARC_1_16_3 = ARC_1.branch("16.3");
}
