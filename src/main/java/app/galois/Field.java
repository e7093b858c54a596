package app.galois;

import java.math.BigInteger;

public interface Field
{
    /**
     * Gets the degree of the field or group.
     *
     * @return The degree of the field or group.
     */
    int getDegree();

    /**
     * Gets the characteristic of the field or group.
     *
     * @return The characteristic of the field or group.
     */
    BigInteger getCharacteristic();
}
