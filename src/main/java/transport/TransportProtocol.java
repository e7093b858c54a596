/*
 * Lists the transport choices. UDT is deprecated, leaving TCP as the only non-deprecated value.
 */
package transport;

public enum TransportProtocol {
    TCP,

    @Deprecated
    UDT,
}
