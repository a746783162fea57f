package com.drabevan.say.ui.items;

import android.icu.text.Transliterator;
import android.os.Build;

/**
 * Turns Chinese characters into pinyin and Korean syllables into jamo, so choice labels can be
 * indexed by letter and matched against partly typed search text.
 */
public class SayUIAlphabetHelper {

	// Hangul compatibility jamo, in the order of the syllable block (initial, medial, final).
	private static final String INITIALS = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";
	private static final String MEDIALS = "ㅏㅐㅑㅒㅓㅔㅕㅖㅗㅘㅙㅚㅛㅜㅝㅞㅟㅠㅡㅢㅣ";
	// Index 0 is a syllable without a final consonant.
	private static final String FINALS = " ㄱㄲㄳㄴㄵㄶㄷㄹㄺㄻㄼㄽㄾㄿㅀㅁㅂㅄㅅㅆㅇㅈㅊㅋㅌㅍㅎ";
	private static final char HANGUL_FIRST = '\uAC00';
	private static final char HANGUL_LAST = '\uD7A3';

	private Transliterator hanToLatin;

	/**
	 * Replaces each Chinese character with its toneless pinyin, written without spaces, and keeps
	 * every other character. Before Android 10 there is no transliterator, and the text is
	 * returned unchanged.
	 */
	public String chineseToPinyin(String text) {
		if (text == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			return text;
		}
		if (hanToLatin == null) {
			hanToLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII");
		}
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) {
				result.append(hanToLatin.transliterate(String.valueOf(c)).trim());
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}

	/**
	 * Splits each Hangul syllable into its initial consonant, vowel and final consonant, for
	 * example "한" into "ㅎㅏㄴ"; other characters are kept.
	 */
	public String hangulToJamo(String text) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= HANGUL_FIRST && c <= HANGUL_LAST) {
				int code = c - HANGUL_FIRST;
				result.append(INITIALS.charAt(code / (21 * 28)));
				result.append(MEDIALS.charAt((code % (21 * 28)) / 28));
				if (code % 28 != 0) {
					result.append(FINALS.charAt(code % 28));
				}
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}
}
