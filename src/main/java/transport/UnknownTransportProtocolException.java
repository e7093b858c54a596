package transport;

public final class UnknownTransportProtocolException extends RuntimeException {
    /**
     * The unchecked message names the protocol, for example "Unknown TransportProtocol: UDT", or
     * "null" for a null argument.
     */
    public UnknownTransportProtocolException(final TransportProtocol protocol) {
        super(String.format("Unknown TransportProtocol: %1$s", protocol));
    }
}
