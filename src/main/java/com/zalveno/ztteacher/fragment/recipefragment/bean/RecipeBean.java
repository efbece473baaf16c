/*
 * Holds one name string, and toString renders it as RecipeBean{Name='…'}; ChooseDishesAdapter
 * declares a list of these.
 */
package com.zalveno.ztteacher.fragment.recipefragment.bean;

/**
 * 持有的对象信息
 * 包含(菜谱总类信息)
 */

public class RecipeBean {
    private String Name;


    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    @Override
    public String toString() {
        return "RecipeBean{" +
                "Name='" + Name + '\'' +
                '}';
    }
}
