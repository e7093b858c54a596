package app.repository;

import java.util.Collections;
import java.util.List;

/**
 * Supplies only the empty converter list for this DAO.
 */
public final class NoConverterDbImpl
  implements ScanUtils
{
  // No type converters are needed by this DAO.
  public static List<Class<?>> getRequiredConverters()
  {
    return Collections.emptyList();
  }
}
