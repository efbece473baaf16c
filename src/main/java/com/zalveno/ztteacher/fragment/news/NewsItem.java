/*
 * Holds three strings, label, value and extra, all set by the constructor and each readable and
 * replaceable on its own through its getter and setter, with no checks, so any may be null.
 */
package com.zalveno.ztteacher.fragment.news;

public class NewsItem {
    private String label;
    private String value;
    private String extra;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public NewsItem(String label, String value, String extra) {
        this.label = label;
        this.value = value;
        this.extra = extra;
    }
}
