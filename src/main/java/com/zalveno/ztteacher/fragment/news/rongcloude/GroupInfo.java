/*
 * Holds one group's id, name and photo as three mutable strings that the constructor sets and the
 * setters can replace; none of the values are checked or converted.
 */
package com.zalveno.ztteacher.fragment.news.rongcloude;

public class GroupInfo {
    private String id;  //群组id
    private String name;  //群组名称
    private String photo; //群组头像

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    /**
     * Stores the three arguments exactly as given, so a null passed here is what the matching
     * getter returns.
     */
    public GroupInfo(String id, String name, String photo) {
        this.id = id;
        this.name = name;
        this.photo = photo;
    }
}
