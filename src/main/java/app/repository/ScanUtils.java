package app.repository;

import androidx.room.Dao;

/** A Room DAO that declares no queries (NoConverterDbImpl is its implementation). */
@Dao
public interface ScanUtils {
}
