package wifi;

import androidx.room.RoomDatabase;

import java.util.Collections;
import java.util.List;

/**
 * Room implementation of WifiDao, which declares no queries.
 */
public final class WifiDao_Impl implements WifiDao {
    private final RoomDatabase __db;

    public WifiDao_Impl(RoomDatabase __db) {
        this.__db = __db;
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
