/*
 * Orders app entries by label with the default-locale Collator, which is fetched again on every
 * comparison.
 */
package net.obtedex;

import java.text.Collator;
import java.util.Comparator;

public class AppLabelComparator implements Comparator<AppEntry> {
	@Override
	public int compare(AppEntry lhs, AppEntry rhs) {
		Collator collator = Collator.getInstance();
		return collator.compare(lhs.label, rhs.label);
	}

}
