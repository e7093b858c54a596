package app.scan2;

import androidx.annotation.NonNull;

import java.math.BigInteger;

/**
 * Pairs a big-integer value with a text label. It prints as its label only.
 */
public class ScanToken
{
    public BigInteger value;
    public String label;

    public void setValue( BigInteger value )
    {
        this.value = value;
    }

    public void setLabel( String label )
    {
        this.label = label;
    }

    @NonNull
    @Override
    public String toString()
    {
        // Returns the label as is, without the value.
        return label;
    }
}
