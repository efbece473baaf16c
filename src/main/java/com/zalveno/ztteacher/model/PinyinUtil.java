/*
 * Converts text to lowercase ASCII with one shared ICU Transliterator. It is created on first use
 * and only touched while the class lock is held.
 */
package com.zalveno.ztteacher.model;

import android.icu.text.Transliterator;

import java.util.Locale;

/**
 * 汉字转拼音：用 ICU 的 Han-Latin 转写（不带声调、小写），没有自带的字表。
 * toPinyin 给出全拼（排序用），toPinyinInitials 给出每个字的首字母；不是字母开头的名字首字母为 "#"。
 */
public class PinyinUtil {

    private static Transliterator transliterator;

    private static synchronized String toLatinWords(String text) {
        if (text == null) {
            return "";
        }
        try {
            // If getInstance throws, the field stays null, so the next call tries again.
            if (transliterator == null) {
                transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower");
            }
            return transliterator.transliterate(text);
        } catch (Throwable e) {
            // 没有 ICU 转写时按原文处理
            return text.toLowerCase(Locale.ROOT);
        }
    }

    /**
     * 全拼，例如 "张三" -> "zhangsan"
     */
    public static String toPinyin(String text) {
        // Removes the spaces the transliteration leaves between syllables, so each character's
        // pinyin runs straight on.
        return toLatinWords(text).replaceAll("\\s+", "");
    }

    /**
     * 每个字的拼音首字母，例如 "张三" -> "zs"；首字符不是字母时为 "#"
     */
    public static String toPinyinInitials(String text) {
        StringBuilder sb = new StringBuilder();
        // Trims the text, then splits it on runs of whitespace, and each syllable adds its first
        // character.
        for (String word : toLatinWords(text).trim().split("\\s+")) {
            if (word.length() > 0) {
                sb.append(word.charAt(0));
            }
        }
        // Null text gives "", which splits into one empty word, so sb stays empty and the result
        // is just "#".
        if (sb.length() == 0 || sb.charAt(0) < 'a' || sb.charAt(0) > 'z') {
            sb.insert(0, '#');
        }
        return sb.toString();
    }
}
