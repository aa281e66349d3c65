/*
 * Holds one purchase row, which DbHelper maps to and from the database, and renders itself as a
 * single quoted CSV line. toString wraps each of twelve fields in a small Field callback and
 * passes it to csv. csv quotes the value and turns any exception thrown while reading the field
 * into an empty value.
 */
package com.velrivo.mypaidapps.db;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.jsoup.helper.StringUtil;

public class App {

    public long id;
    public String name;
    public String pkg;
    public String url;
    public String image;
    public DateTime date;
    public DateTime createdOn;
    public String status;
    public String category;
    public String paranthesis;
    /**
     * DbHelper stores this list joined with "|" and reads it back split on "|", while the CSV line
     * joins it with "; ".
     */
    public List<String> secondaryCategories = new ArrayList<>();
    public String priceText;
    public Double priceLocal;
    public String priceLocalText;
    public String username;
    public Boolean isInstalled;
    public Boolean isFree = false;

    public String toString() {

        List<String> elements = new ArrayList<>();
        // Values are concatenated with "", so a null field becomes the text "null"; only an
        // exception while reading gives an empty field.
        elements.add(csv(new Field() {
            public String value() { return "" + name; }
        }));
        elements.add(csv(new Field() {
            public String value() { return "" + url; }
        }));
        elements.add(csv(new Field() {
            public String value() { return "" + image; }
        }));
        elements.add(csv(new Field() {
            public String value() { return "" + date; }
        }));
        elements.add(csv(new Field() {
            public String value() { return "" + category; }
        }));
        elements.add(csv(new Field() {
            public String value() { return "" + StringUtil.join(secondaryCategories, "; "); }
        }));
        elements.add(csv(new Field() {
            public String value() { return "" + priceText; }
        }));
        elements.add(csv(new Field() {
            public String value() { return "" + priceLocal; }
        }));
        elements.add(csv(new Field() {
            public String value() { return "" + priceLocalText; }
        }));
        elements.add(csv(new Field() {
            public String value() { return "" + createdOn; }
        }));
        elements.add(csv(new Field() {
            public String value() { return "" + username; }
        }));
        elements.add(csv(new Field() {
            public String value() { return "" + paranthesis; }
        }));

        // Column order is name, url, image, date, category, secondary categories, price text,
        // local price, local price text, creation time, username, paranthesis; id, pkg, status,
        // isInstalled and isFree are left out.
        return StringUtil.join(elements, ",");
    }

    /**
     * A double quote in a value is doubled, as CSV escapes it. Any exception from the field
     * produces an empty quoted field.
     */
    private String csv(Field field) {

        String val = "";
        try { val = field.value().replace("\"", "\"\""); } catch (Exception e) { }
        return "\"" + val + "\"";
    }

    /**
     * One field of the CSV row, read when the row is built.
     */
    interface Field {
        String value();
    }
}
