package app.galois;

import java.math.BigInteger;

/**
 * Prime field defined by its characteristic.
 */
public class PrimeField
        implements Field
{
    public final BigInteger value;

    public PrimeField(BigInteger value)
    {
        this.value = value;
    }

    @Override
    public int getDegree()
    {
        return 1;
    }

    @Override
    public BigInteger getCharacteristic()
    {
        return this.value;
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }

        if (!(other instanceof PrimeField))
        {
            return false;
        }

        PrimeField that = (PrimeField)other;
        return this.value.equals(that.value);
    }

    @Override
    public int hashCode()
    {
        return value.hashCode();
    }

}
