package app.repository;

import androidx.room.Dao;

/** A Room DAO that declares no queries (NoConverterDaoImpl is its implementation). */
@Dao
public interface WtpHistoryEntry {
}
