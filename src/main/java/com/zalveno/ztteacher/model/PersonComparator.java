/*
 * Orders Person entries first by whether firstPinYin starts with "#", then by full pinyin, then by
 * name, with nulls compared as empty strings.
 */
package com.zalveno.ztteacher.model;

import java.util.Comparator;

/**
 * 按拼音首字母排序，"#"（非字母开头）排在最后，同字母再按全拼、名字排序
 */
public class PersonComparator implements Comparator<Person> {

    @Override
    public int compare(Person a, Person b) {
        String ia = nullToEmpty(a.getFirstPinYin());
        String ib = nullToEmpty(b.getFirstPinYin());
        boolean otherA = ia.startsWith("#");
        boolean otherB = ib.startsWith("#");
        // Only one side is "#": for "#" against "zs" it returns 1, so the "#" entry comes later.
        if (otherA != otherB) {
            return otherA ? 1 : -1;
        }
        int r = nullToEmpty(a.getPinYin()).compareTo(nullToEmpty(b.getPinYin()));
        if (r != 0) {
            return r;
        }
        return nullToEmpty(a.getName()).compareTo(nullToEmpty(b.getName()));
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
