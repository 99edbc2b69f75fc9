/*
 * Converts between Locale objects, tags written language-variant-country, and resource file names
 * written baseName_language_country_variant.properties. Tags and file names order country and
 * variant differently, so each method maps the named groups explicitly.
 */
package rs.rensania.opensdc.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rs.rensania.opensdc.exception.LocaleNotSupportedException;

public class LocaleParser {
	private static final Pattern TAG_PATTERN = Pattern
			.compile("^(?<lng>[a-zA-Z]+)(\\-(?<var>[a-zA-Z]+))?(\\-(?<cnt>[a-zA-Z]+))?$");
	private static final Pattern FILE_NAME_PATTERN = Pattern
			.compile("^(?<lng>[a-zA-Z]+)_(?<cnt>[a-zA-Z]+)(_(?<var>[a-zA-Z]+))?$");

	private String baseName;

	public LocaleParser(String baseName) {
		this.baseName = baseName;
	}

	/**
	 * Throws LocaleNotSupportedException when the tag contains anything but letters and
	 * hyphen-separated parts.
	 */
	public Locale tagToLocale(String tag) throws LocaleNotSupportedException {
		Matcher matcher = TAG_PATTERN.matcher(tag);
		if (matcher.find()) {
			String lang = matcher.group("lng");
			String country = matcher.group("cnt");
			if (country == null) {
				country = "";
			}
			String var = matcher.group("var");
			if (var == null) {
				var = "";
			}

			// For example, "sr-Latn-RS" gives language sr, country RS and variant Latn. Absent
			// parts become empty strings.
			return new Locale(lang, country, var);
		}

		throw new LocaleNotSupportedException(tag);
	}

	public String localeToTag(Locale locale) {
		StringBuilder sb = new StringBuilder(locale.getLanguage());
		if (!locale.getVariant().isEmpty()) {
			sb.append("-" + locale.getVariant());
		}
		if (!locale.getCountry().isEmpty()) {
			sb.append("-" + locale.getCountry());
		}

		return sb.toString();
	}

	public String fileNameToTag(String fileName) {
		// With baseName "messages", the file "messages_sr_RS_Latn.properties" becomes "sr_RS_Latn"
		// and then "sr-Latn-RS".
		String localeId = fileName.replace(baseName + "_", "").replace(".properties", "");
		Matcher matcher = FILE_NAME_PATTERN.matcher(localeId);
		if (matcher.find()) {
			String lang = matcher.group("lng");
			String country = matcher.group("cnt");
			String var = matcher.group("var");
			StringBuilder sb = new StringBuilder(lang);
			if (var != null) {
				sb.append("-" + var);
			}
			if (country != null) {
				sb.append("-" + country);
			}

			return sb.toString();
		}

		// Names without a country part don't match and come back stripped, so
		// "messages_en.properties" gives "en".
		return localeId;
	}
}
