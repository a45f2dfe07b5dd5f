// Stands in for androidx's GravityCompat (androidx.core), which is not served here.
package androidx.core.view;

import android.view.Gravity;

/**
 * Stands in for androidx's GravityCompat: the one constant the app uses.
 */
public final class GravityCompat {
	public static final int START = Gravity.START;

	private GravityCompat() {
	}
}
