/*
 * Mutable holder for a contact's name, phone and role. All three are set together by the
 * constructor and can each be read or replaced on its own. No value is checked, so any of them may
 * be null.
 */
package com.zalveno.ztteacher.fragment.news.rongcloude.model;

public class ContactRecord {
    private String name;
    private String phone;

    private String role;
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getPhone() {
        return phone;
    }
    public void setPhone(String phone) {
        this.phone = phone;
    }
    public String getRole() {
        return role;
    }
    public void setRole(String role) {
        this.role = role;
    }
    public ContactRecord(String name, String phone, String role) {
        this.name=name;
        this.phone=phone;
        this.role=role;
    }
}
