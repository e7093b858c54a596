/*
 * Holds elliptic-curve domain parameters as a JCA AlgorithmParameterSpec. Equality and hashing use
 * only the curve and the point. Two specs that differ just in order, cofactor or seed therefore
 * count as equal.
 */
package keyspec;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;

import org.spongycastle.math.ec.ECCurve;
import org.spongycastle.math.ec.ECPoint;

public class EcDomainParameterSpec implements AlgorithmParameterSpec {

	public ECCurve curve;
	public ECPoint domain;
	public BigInteger order;
	public BigInteger cofactor;
	public byte[] seed;
	
	public EcDomainParameterSpec(ECCurve curve, ECPoint domain, BigInteger order,
			BigInteger cofactor, byte[] seed) {
		this.curve = curve;
		// normalize() puts the point in affine form so equals compares matching coordinate
		// representations. A null point throws here.
		this.domain = domain.normalize();
		this.order = order;
		this.cofactor = cofactor;
		this.seed = seed;
	}
	
	public ECCurve getCurve() {
		return this.curve;
	}
	
	public ECPoint getDomain() {
		return this.domain;
	}

    @Override
    public boolean equals(Object o) {

		if (!(o instanceof EcDomainParameterSpec)) {
			return false;
		}
		
		EcDomainParameterSpec dps = (EcDomainParameterSpec) o;
		
		return this.getCurve().equals(dps.getCurve()) && this.getDomain().equals(dps.getDomain());
	}

    @Override
    public int hashCode() {

		return this.getCurve().hashCode() ^ this.getDomain().hashCode();
	}
}
