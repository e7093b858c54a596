/*
 * Defines fixed ASN.1 object identifiers as constants, all derived from one root arc. Each
 * constant is built with branch, which appends the given dotted suffix to the root's identifier,
 * so changing ROOT_OID changes the whole set. As interface fields they are implicitly static and
 * final and are created once when the interface initializes.
 */
package oid;

import org.spongycastle.asn1.ASN1ObjectIdentifier;

/**
 * An interface that holds common object identifiers.
 */
public interface Oids {

	/**
	 * OID 1.2.643.2.2
	 */
	public static final ASN1ObjectIdentifier ROOT_OID           = new ASN1ObjectIdentifier("1.2.643.2.2");

	/**
	 * branch("9") on the root gives 1.2.643.2.2.9; a dotted suffix such as "31.1" adds two arcs,
	 * giving 1.2.643.2.2.31.1.
	 */
	public static final ASN1ObjectIdentifier OID_9               = ROOT_OID.branch("9");
	public static final ASN1ObjectIdentifier OID_10              = ROOT_OID.branch("10");
	public static final ASN1ObjectIdentifier OID_21              = ROOT_OID.branch("21");
	public static final ASN1ObjectIdentifier OID_31_1            = ROOT_OID.branch("31.1");
	public static final ASN1ObjectIdentifier OID_31_2            = ROOT_OID.branch("31.2");
	public static final ASN1ObjectIdentifier OID_31_3            = ROOT_OID.branch("31.3");
	public static final ASN1ObjectIdentifier OID_31_4            = ROOT_OID.branch("31.4");
	/**
	 * The declaration order does not follow the numeric order of the arcs; each constant depends
	 * only on ROOT_OID, so reordering them has no effect.
	 */
	public static final ASN1ObjectIdentifier OID_20              = ROOT_OID.branch("20");
	public static final ASN1ObjectIdentifier OID_19              = ROOT_OID.branch("19");
	public static final ASN1ObjectIdentifier OID_4               = ROOT_OID.branch("4");
	public static final ASN1ObjectIdentifier OID_3               = ROOT_OID.branch("3");
	public static final ASN1ObjectIdentifier OID_30_1            = ROOT_OID.branch("30.1");
	public static final ASN1ObjectIdentifier OID_32_2            = ROOT_OID.branch("32.2");
	public static final ASN1ObjectIdentifier OID_32_3            = ROOT_OID.branch("32.3");
	public static final ASN1ObjectIdentifier OID_32_4            = ROOT_OID.branch("32.4");
	public static final ASN1ObjectIdentifier OID_32_5            = ROOT_OID.branch("32.5");
	public static final ASN1ObjectIdentifier OID_33_1            = ROOT_OID.branch("33.1");
	public static final ASN1ObjectIdentifier OID_33_2            = ROOT_OID.branch("33.2");
	public static final ASN1ObjectIdentifier OID_33_3            = ROOT_OID.branch("33.3");
	public static final ASN1ObjectIdentifier OID_35_1            = ROOT_OID.branch("35.1");
	public static final ASN1ObjectIdentifier OID_35_2            = ROOT_OID.branch("35.2");
	public static final ASN1ObjectIdentifier OID_35_3            = ROOT_OID.branch("35.3");
	/** OID 1.2.643.2.2.36.0 */
	public static final ASN1ObjectIdentifier OID_36_0            = ROOT_OID.branch("36.0");
	/** OID 1.2.643.2.2.36.1 */
	public static final ASN1ObjectIdentifier OID_36_1            = ROOT_OID.branch("36.1");
	/**
	 * These carry the same identifier strings as OID_36_0 and OID_36_1, so equals between each
	 * pair returns true.
	 */
	public static final ASN1ObjectIdentifier OID_36_0_ALT        = ROOT_OID.branch("36.0");
	public static final ASN1ObjectIdentifier OID_36_1_ALT        = ROOT_OID.branch("36.1");

}
