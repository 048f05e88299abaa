/*
 * A named category with a numeric id and a default flag.
 */
package com.dalvelio.player.model.po;

public class Category {
    private int id;
    private String name;
    /**
     * Held as an int rather than a boolean, so callers compare it against numbers themselves.
     */
    private int isDefault;

    public Category() {
    }

    public Category(int id, String name, int isDefault) {
        this.id = id;
        this.name = name;
        this.isDefault = isDefault;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(int isDefault) {
        this.isDefault = isDefault;
    }

}
