package app.galois;

import java.math.BigInteger;

/**
 * Utility class to construct finite fields.
 */
public abstract class GaloisFields
{
    /**
     * A base field with characteristic 2.
     */
    public static final Field GF2 = new PrimeField(BigInteger.valueOf(2));

    /**
     * A base field with characteristic 3.
     */
    public static final Field GF3 = new PrimeField(BigInteger.valueOf(3));

    /**
     * Creates a binary extension field with the specified irreducible polynomial.
     *
     * @param exponents
     *            An array of the polynomial's exponents in strictly increasing order, with the
     *            constant term (exponent=0) first, and the leading term (having the highest
     *            exponent) last.
     * @return A new {@link ExtensionField} instance representing the binary extension field.
     */
    public static ExtensionField createBinaryExtension(int[] exponents)
    {
        // Validate polynomial
        if (exponents[0] != 0)
        {
            throw new IllegalArgumentException(
                    "Irreducible polynomials in GF(2) must have constant term");
        }

        for (int i = 1; i < exponents.length; ++i)
        {
            if (exponents[i] <= exponents[i - 1])
            {
                throw new IllegalArgumentException(
                        "Polynomial exponents must be montonically increasing");
            }
        }

        return new ExtensionFieldImpl(GF2, new BinaryPolynomial(exponents));
    }

    /**
     * Creates a prime field of characteristic {@code p}.
     *
     * @param p
     *            Prime number
     * @return A new {@link Field} instance representing the prime field
     */
    public static Field createPrimeField(BigInteger p)
    {
        final int bits = p.bitLength();

        if (p.signum() <= 0 || bits < 2)
        {
            throw new IllegalArgumentException("'characteristic' must be >= 2");
        }

        if (bits < 3)
        {
            int x = p.intValue();
            switch (x)
            {
                case 2:
                    return GF2;

                case 3:
                    return GF3;
            }
        }

        return new PrimeField(p);
    }
}
