/*
 * Holds one contact-list entry; every field starts null and changes only through its setter.
 * PersonComparator orders entries by pinYin, firstPinYin and name, and treats a null in any of
 * them as an empty string.
 */
package com.zalveno.ztteacher.model;

import java.util.List;
import java.util.Map;

/**
 * 通讯录中的一个宝贝：名字、拼音（排序用）、拼音首字母、头像和家长联系人列表
 */
public class Person {
    private String name;
    private String pinYin;
    private String firstPinYin;
    private String kidPhoto;
    /**
     * Each map describes one parent contact. Its keys are not read here, and the list reference is
     * stored exactly as passed in.
     */
    private List<Map> relationshipList;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPinYin() {
        return pinYin;
    }

    public void setPinYin(String pinYin) {
        this.pinYin = pinYin;
    }

    public String getFirstPinYin() {
        return firstPinYin;
    }

    public void setFirstPinYin(String firstPinYin) {
        this.firstPinYin = firstPinYin;
    }

    public String getKidPhoto() {
        return kidPhoto;
    }

    public void setKidPhoto(String kidPhoto) {
        this.kidPhoto = kidPhoto;
    }

    public List<Map> getRelationshipList() {
        return relationshipList;
    }

    public void setRelationshipList(List<Map> relationshipList) {
        this.relationshipList = relationshipList;
    }
}
