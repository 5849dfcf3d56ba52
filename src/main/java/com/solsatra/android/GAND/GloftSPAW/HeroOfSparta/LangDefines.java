/*
 * Pairs each supported language index with its three-letter ISO code, the form
 * Locale.getISO3Language returns, which detectPhoneLang compares to choose an index.
 */
package com.solsatra.android.GAND.GloftSPAW.HeroOfSparta;

public class LangDefines {
	static final int LANG_EN_IDX = 0;
	static final int LANG_FR_IDX = 1;
	static final int LANG_DE_IDX = 2;
	static final int LANG_IT_IDX = 3;
	static final int LANG_SP_IDX = 4;
	static final int LANG_JP_IDX = 5;

	static final String LANG_EN_STR = "eng";
	static final String LANG_FR_STR = "fra";
	static final String LANG_DE_STR = "deu";
	static final String LANG_IT_STR = "ita";
	static final String LANG_SP_STR = "spa";
	static final String LANG_JP_STR = "jpn";
}
