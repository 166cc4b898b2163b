package hk.obvotix.yuenlong;

import android.content.Context;

/**
 * Text in the language the device is set to.
 */
public class Language {

	/**
	 * The string of that id, as the resources give it for the current locale.
	 */
	public static String MyLocalizedString(Context context, int id) {
		return context.getResources().getString(id);
	}

	/**
	 * The current language's code, such as "en" or "zh".
	 */
	public static String getLang(Context context) {
		// Only the first of the configuration's locales counts; getLocales needs API 24 or higher.
		return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
	}
}
