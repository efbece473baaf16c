/*
 * Mutable holder for four strings. The constructor sets value, extra and note, while label starts
 * as null, and each field has a getter and setter that store or return it without checks.
 */
package com.zalveno.ztteacher.fragment.news.rongcloude.model;

public class ProfileRecord {
    private String label;
    private String value;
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
    public String getNote() {
        return note;
    }
    public void setNote(String note) {
        this.note = note;
    }
    /**
     * These are declared after the accessors that use them, which changes nothing, since field
     * order in the source has no effect on which members a method can reach.
     */
    private String extra;
    private String note;
    // label is left unset here and only filled through setLabel
    public ProfileRecord(String value, String extra, String note) {
        this.value=value;
        this.extra=extra;
        this.note=note;
    }
}
