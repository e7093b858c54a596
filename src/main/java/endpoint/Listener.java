package endpoint;

/** A product's rating-server endpoint (MxdrServerConfig): whether it may be used, and its host. */
public interface Listener {
    boolean isAvailable();

    String getServerHost(boolean shouldUseImCpServer);
}
