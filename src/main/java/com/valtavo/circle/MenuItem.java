/*
 * Pairs a drawer label with the drawable resource id shown beside it.
 */
package com.valtavo.circle;

public class MenuItem {
    private String name;
    private int iconRes;

    public MenuItem(String name, int icon) {
        this.name = name;
        this.iconRes = icon;
    }

    public String getName() {
        return this.name;
    }

    public int getIconRes() {
        return this.iconRes;
    }
}
