package app.galois;

/**
 * Interface for an extension field.
 */
public interface ExtensionField
    extends Field
{
    /**
     * Gets the irreducible polynomial reducing multiplication.
     *
     * @return The irreducible polynomial of this extension field.
     */
    Polynomial getPolynomial();
}
