/*
 * Holds one shared ASN.1 object identifier constant built from a fixed dotted string.
 */
package security.oid;

import org.spongycastle.asn1.ASN1ObjectIdentifier;

public interface OidConstants {
    ASN1ObjectIdentifier algorithmOid = new ASN1ObjectIdentifier("1.2.250.1.223.101.256.1");
}
