package app.galois;

import java.math.BigInteger;

/**
 * Extension field built from a base field and a reducing polynomial.
 */
public class ExtensionFieldImpl
    implements ExtensionField
{
    public final Field field;
    public final Polynomial polynomial;

    /**
     * Constructs a new field based on a base field and an irreducible polynomial.
     *
     * @param baseField
     *            Field that this field is to be built on.
     * @param reducingPolynomial
     *            Irreducible polynomial that reduces multiplication
     */
    public ExtensionFieldImpl(Field baseField, Polynomial reducingPolynomial)
    {
        this.field = baseField;
        this.polynomial = reducingPolynomial;
    }

    @Override
    public int getDegree()
    {
        return field.getDegree() * polynomial.getDegree();
    }

    @Override
    public BigInteger getCharacteristic()
    {
        return field.getCharacteristic();
    }

    @Override
    public Polynomial getPolynomial()
    {
        return polynomial;
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }

        if (!(other instanceof ExtensionFieldImpl))
        {
            return false;
        }
        ExtensionFieldImpl that = (ExtensionFieldImpl)other;

        return this.field.equals(that.field) && this.polynomial.equals(that.polynomial);
    }

    @Override
    public int hashCode()
    {
        return field.hashCode() ^ org.spongycastle.util.Integers.rotateLeft(polynomial.hashCode(), 16);
    }

}
