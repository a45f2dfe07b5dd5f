/*
 * Looks up a drawable resource id by name in the app's own package, lower-casing the name first,
 * and returns R.drawable._blank when the name is null, empty or not found.
 */
package app.voice;

import android.content.Context;

import java.util.Locale;

public class ResourceResolver {

	public int getDrawableId(Context context, String drawableName) {

		if (drawableName != null && drawableName.length() > 0) {
			String drawable = drawableName.toLowerCase(Locale.ROOT);
			int res = context.getResources().getIdentifier(drawable,
					"drawable", context.getPackageName());
			if (res != 0) {
				return res;
			}
		}

		return R.drawable._blank;
	}

}
