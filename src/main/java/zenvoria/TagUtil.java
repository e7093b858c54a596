/*
 * Builds log tags by putting 'ZenvoRia.' before a class's simple name.
 */
package zenvoria;

public class TagUtil {
	public static String tagFor(Class<?> cls) {
		return "ZenvoRia." + cls.getSimpleName();
	}
}
