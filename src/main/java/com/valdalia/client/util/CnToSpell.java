/*
 * Converts each character of a string to pinyin with pinyin4j, using one shared output format.
 */
package com.valdalia.client.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/**
 * Lowercase pinyin of a name: whole syllables, or their first letters when initialsOnly.
 * Characters that have no pinyin are kept as they are.
 */
public class CnToSpell {

	/**
	 * Lowercase with no tone marks, and ü is written as v, so 绿 gives "lv".
	 */
	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();
	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static String getSpell(String chinese, boolean initialsOnly) {
		// null gives an empty string, never null.
		if (chinese == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (char c : chinese.toCharArray()) {
			String[] spell = null;
			try {
				spell = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
			} catch (Exception e) {
			}
			if (spell == null || spell.length == 0)
				sb.append(c);
			else
				sb.append(initialsOnly ? spell[0].substring(0, 1) : spell[0]);
		}
		return sb.toString();
	}
}
