/*
 * Converters are describers for one value type.
 */
package app.bundle;

import app.util.convert.Describer;

public interface Converter<T> extends Describer<T>
{

}
