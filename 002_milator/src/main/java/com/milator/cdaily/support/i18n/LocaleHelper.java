package com.milator.cdaily.support.i18n;

import com.MilaTor.string.StringUtil;

import java.util.Hashtable;
import java.util.Locale;

/**
 * LocaleHelper is a helper class designed to map some of the common
 * language_country forms (like en_US, de_DE, de, etc.) to Locale objects.
 * Results are cached.
 */
public class LocaleHelper {

	private static Hashtable localeCache = new Hashtable(256);
	private LocaleHelper() {
		
	}
	
	/**
	 * sLang is either a language or a language_country form. Falls back to
	 * the first locale of the language, then to the default locale.
	 */
	public static Locale getLocale(String sLang) {
		if (StringUtil.isEmpty(sLang)) {
			return Locale.getDefault();
		}

		Locale result = (Locale) localeCache.get(sLang);
		if (result == null) {
			Locale candidate = null;
			String sBaseLang;
			String sCountry;

			if (sLang.indexOf('_') > 0) {
				sBaseLang = sLang.substring(0, 2);
				sCountry = sLang.substring(3).toUpperCase(Locale.ENGLISH);
			} else {
				sBaseLang = sLang;
				sCountry = sLang.toUpperCase(Locale.ENGLISH);
			}

			Locale[] avail = Locale.getAvailableLocales();
			for (int i = 0; i < avail.length; i++) {
				if (avail[i].getLanguage().equals(sBaseLang)) {
					if (candidate == null) {
						candidate = avail[i];
					}
					if (avail[i].getCountry().equals(sCountry)) {
						result = avail[i];
						break;
					}
				}
			}

			if (result == null) {
				result = candidate;
			}

			if (result == null) {
				result = Locale.getDefault();
			}

			// cache under the requested name and under the locale's own name
			synchronized (localeCache) {
				if (localeCache.get(sLang) == null) {
					localeCache.put(sLang, result);
				}
				if (!result.toString().equals(sLang)) {
					localeCache.put(result.toString(), result);
				}
			}
		}
		return result;
	}

	/**
	 * code to put this through it paces.
	 */
	public static void main(String args[]) {
		String sLocales[] = { "en_US", "de", "de_DE", "ru", "en_GB", "es_MX",
				null, "", "en_~~", "~~_XX", "en_AU", };

		System.out.println("Testing LocaleHelper code....");
		for (int i = 0; i < sLocales.length; i++) {
			Locale l = LocaleHelper.getLocale(sLocales[i]);
			System.out.println("getLocale(\"" + sLocales[i] + "\")=[" + l + "]");
		}

	}
}
