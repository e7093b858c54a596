package app.galois;

/**
 * A polynomial given by the exponents of its nonzero terms, used over the finite field {@code GF(2)}.
 */
public class BinaryPolynomial
    implements Polynomial
{
    public final int[] exponents;

	/**
	 * Constructs a new polynomial from a copy of the given powers.
	 * @param exponents A set of powers.
	 */
	public BinaryPolynomial(int[] exponents)
	{
		this.exponents = org.spongycastle.util.Arrays.clone(exponents);
	}

	/**
	 * Gets a copy of the powers of {@code this}.
	 * @return Powers represented as array of {@code int}
	 */
	@Override
	public int[] getExponents()
	{
		return org.spongycastle.util.Arrays.clone(exponents);
	}

	@Override
	public int getDegree()
	{
		return exponents[exponents.length - 1];
	}

    /**
     * Checks whether polynomials are equal.
     * @param other Object to compare to.
     * @return True if the other object is a BinaryPolynomial with
     * the same exponents,
     *         false otherwise.
     */
    @Override
    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }
        if (!(other instanceof BinaryPolynomial))
        {
            return false;
        }
        BinaryPolynomial that = (BinaryPolynomial)other;
        return org.spongycastle.util.Arrays.areEqual(this.exponents, that.exponents);
    }

    @Override
    public int hashCode()
    {
        return org.spongycastle.util.Arrays.hashCode(exponents);
    }
}
