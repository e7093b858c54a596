package app.api;

/** Hands out the ZTNA data source. */
public final class ZtnaRepositoryProvider {
    public ZtnaDataSource create() {
        return new ZtnaRepository();
    }
}
