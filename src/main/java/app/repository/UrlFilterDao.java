/*
 * Declares the Room operations on the WtpHistory, WtpBWList and WtpCache tables. It covers inserts
 * that overwrite conflicting rows, filtered reads, two LiveData observers, one update, and deletes
 * by URL, id, type, age or row count.
 */
package app.repository;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import entity.BwListEntry;
import entity.CacheEntry;
import entity.HistoryEntry;

@Dao
public abstract interface UrlFilterDao
{
  @Query("DELETE FROM WtpCache WHERE URL = :url")
  public abstract void deleteCacheByUrl(String url);
  
  /**
   * The comparison is strict: rows whose DateCreated equals the cutoff are kept.
   */
  @Query("DELETE FROM WtpHistory WHERE DateCreated <:dateCreated")
  public abstract void deleteHistoryOlderThan(long dateCreated);
  
  /**
   * onConflict 1 is Room's replace strategy, so an insert that collides with an existing key
   * removes the old row and writes the new one.
   */
  @Insert(onConflict=1)
  public abstract void insertBwListEntry(BwListEntry entry);
  
  @Insert(onConflict=1)
  public abstract void insertCache(CacheEntry entry);
  
  @Insert(onConflict=1)
  public abstract void insertHistory(HistoryEntry entry);
  
  @Query("SELECT * FROM WtpCache")
  public abstract List<CacheEntry> getCacheEntries();
  
  @Query("SELECT * FROM WtpBWList WHERE Type = :type")
  public abstract List<BwListEntry> getBlockListByType(int type);
  
  /**
   * Returns only unpurged rows of type 0 or 2, newest first. The LiveData emits a fresh list each
   * time WtpHistory changes.
   */
  @Query("SELECT * FROM WtpHistory WHERE Purged = 0 AND (Type = 0 OR Type = 2) ORDER BY DateCreated DESC")
  public abstract LiveData<List<HistoryEntry>> observeHistory();
  
  /**
   * Keeps the keepRecords rows with the latest DateCreated and deletes every other history row.
   */
  @Query("DELETE FROM WtpHistory WHERE _id NOT IN (SELECT _id FROM WtpHistory ORDER BY DateCreated DESC LIMIT :keepRecords )")
  public abstract void deleteHistoryBeyondLimit(long keepRecords);
  
  @Query("SELECT * FROM WtpBWList WHERE Type = :type")
  public abstract LiveData<List<BwListEntry>> observeBlockListByType(int type);
  
  /**
   * Matching is by the string _id; a null id matches no row.
   */
  @Query("DELETE FROM WtpBWList WHERE _id = :id")
  public abstract void deleteBwListById(String id);
  
  @Query("DELETE FROM WtpBWList WHERE Type = :type")
  public abstract void deleteBwListByType(int type);
  
  /**
   * Changes only URL and Name, leaving Type as it was. An id that matches nothing updates no rows.
   */
  @Query("UPDATE WtpBWList SET URL = :url, Name = :name WHERE _id = :id")
  public abstract void updateBwListEntry(String id, String url, String name);
  
  @Query("DELETE FROM WtpBWList")
  public abstract void deleteAllBwList();
}
