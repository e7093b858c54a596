package context;

/** Called by DeviceInfoRequest before it reads the platform fields; nothing needs preparing there. */
public final class ScanDao {
    private ScanDao() {
    }

    public static void prepare() {
    }
}
