package app.galois;

/**
 * Interface for a polynomial.
 */
public interface Polynomial
{
	/**
	 * Returns the exponents of the nonzero terms of the polynomial in strictly
	 * increasing order.
	 *
	 * @return An array of exponents of the terms, with the constant term (i.e. the
	 *         zero exponent) first and the leading term (i.e. the highest
	 *         exponent) last.
	 */
	int[] getExponents();

	/**
	 * Returns the degree of the polynomial.
	 *
	 * @return The degree of the nonzero polynomial, i.e. the highest nonzero exponent.
	 */
	int getDegree();

}
