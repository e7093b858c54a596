/*
 * Runs the encrypt_key lookup against a RoomDatabase. The key is bound to a pooled query, the
 * first row's EncryptValue is read, and then both the cursor and the query are released.
 */
package app.keystore;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;

import java.util.Collections;
import java.util.List;

public final class EncryptKeyDaoImpl
  implements EncryptKeyDao
{
  public final RoomDatabase db;
  
  public EncryptKeyDaoImpl(RoomDatabase db)
  {
    this.db = db;
  }
  
  // No type converters are needed by this DAO.
  public static List<Class<?>> getRequiredConverters()
  {
    return Collections.emptyList();
  }
  
  @Override
  public String getValue(String key)
  {
    RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT EncryptValue FROM encrypt_key where EncryptKey = ?", 1);
    // A null key binds SQL NULL. EncryptKey = NULL never matches a row, so such a call always
    // returns null.
    if (key == null) {
      query.bindNull(1);
    } else {
      query.bindString(1, key);
    }
    db.assertNotSuspendingTransaction();
    RoomDatabase database = db;
    Cursor cursor = DBUtil.query(database, query, false, null);
    try
    {
      // Null is returned both when no row matches and when the stored value is NULL, so callers
      // cannot tell these apart. There is no ORDER BY, so if several rows match, which row comes
      // back is not fixed.
      if ((cursor.moveToFirst()) && (!cursor.isNull(0))) {
        return cursor.getString(0);
      }
      return null;
    }
    finally
    {
      cursor.close();
      query.release();
    }
  }
}
