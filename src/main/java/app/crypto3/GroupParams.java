/*
 * Immutable holder for a group's modulus, order, two coordinate pairs, generator, cofactor and
 * strength. The constructor validates both pairs with checkPair before splitting each one into
 * separate x and y fields.
 */
package app.crypto3;

import java.math.BigInteger;

@SuppressWarnings("unused")
public class GroupParams {
    public final BigInteger modulus;
    public final BigInteger order;
    public final BigInteger v1X, v1Y, v2X, v2Y;
    public final BigInteger generator;
    public final BigInteger cofactor;
    public final int strength;

    public GroupParams(BigInteger modulus, BigInteger order, BigInteger[] v1,
                       BigInteger[] v2, BigInteger generator, BigInteger cofactor, int strength) {
        // Both pairs are checked before any field is assigned, so bad input fails early.
        checkPair(v1, "v1");
        checkPair(v2, "v2");
        this.modulus = modulus;
        this.order = order;
        this.v1X = v1[0];
        this.v1Y = v1[1];
        this.v2X = v2[0];
        this.v2Y = v2[1];
        this.generator = generator;
        this.cofactor = cofactor;
        this.strength = strength;
    }

    public BigInteger getModulus() {
        return modulus;
    }

    public static void checkPair(BigInteger[] pair, String name) {
        // For example, a null array, a three-element array or a pair with a null element all throw
        // an IllegalArgumentException naming the argument.
        if (pair == null || pair.length != 2 || pair[0] == null || pair[1] == null) {
            throw new IllegalArgumentException("'" + name + "' must consist of exactly 2 (non-null) values");
        }
    }
}
