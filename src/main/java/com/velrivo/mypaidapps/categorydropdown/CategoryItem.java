/*
 * Holds one entry of a category dropdown: a title and subtitle for the two-line row, a description
 * that both labels and orders the entry, and a key.
 */
package com.velrivo.mypaidapps.categorydropdown;

public class CategoryItem implements Comparable<CategoryItem> {

    public String title;
    public String subtitle;
    public String description;
    public String key;

    public CategoryItem(String title, String subtitle, String description, String key) {
        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
        this.key = key;
    }

    @Override
    public String toString() {
        return this.description;
    }

    @Override
    public int compareTo(CategoryItem categoryItem) {
        // Orders by description using String's case-sensitive ordering, so "Zebra" sorts before
        // "apple"; a null description on either side throws NullPointerException.
        return this.description.compareTo(categoryItem.description);
    }
}
