/*
 * Holds one app's package name, icon and label, and treats two entries as equal by package name
 * alone.
 */
package net.obtedex;

import android.graphics.drawable.Drawable;

public class AppEntry {

	public String packageName;

	public Drawable icon;

	public String label;

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (obj instanceof AppEntry) {
			AppEntry entry = (AppEntry) obj;
			// The == test also makes two null package names count as equal.
			return this.packageName == entry.packageName ||
					(this.packageName != null && entry.packageName != null && this.packageName.equals(entry.packageName));
		}
		return false;
	}
}
