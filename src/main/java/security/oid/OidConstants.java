package security.oid;

import asn1.ObjectIdentifier;

public interface OidConstants {
    ObjectIdentifier algorithmOid = new ObjectIdentifier("1.2.250.1.223.101.256.1");
}
