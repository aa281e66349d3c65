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
    public List<String> secondaryCategories = new ArrayList<>();
    public String priceText;
    public Double priceLocal;
    public String priceLocalText;
    public String username;
    public Boolean isInstalled;
    public Boolean isFree = false;

    /**
     * Builds one CSV row of twelve quoted fields in a fixed order. id, pkg, status, isInstalled
     * and isFree are not included. Null fields print as "null" because of the string
     * concatenation.
     */
    public String toString() {

        List<String> elements = new ArrayList<>();
        elements.add(csv(new Runnable() {
            public String run() { return "" + name; }
        }));
        elements.add(csv(new Runnable() {
            public String run() { return "" + url; }
        }));
        elements.add(csv(new Runnable() {
            public String run() { return "" + image; }
        }));
        elements.add(csv(new Runnable() {
            public String run() { return "" + date; }
        }));
        elements.add(csv(new Runnable() {
            public String run() { return "" + category; }
        }));
        elements.add(csv(new Runnable() {
            public String run() { return "" + StringUtil.join(secondaryCategories, "; "); }
        }));
        elements.add(csv(new Runnable() {
            public String run() { return "" + priceText; }
        }));
        elements.add(csv(new Runnable() {
            public String run() { return "" + priceLocal; }
        }));
        elements.add(csv(new Runnable() {
            public String run() { return "" + priceLocalText; }
        }));
        elements.add(csv(new Runnable() {
            public String run() { return "" + createdOn; }
        }));
        elements.add(csv(new Runnable() {
            public String run() { return "" + username; }
        }));
        elements.add(csv(new Runnable() {
            public String run() { return "" + paranthesis; }
        }));

        return StringUtil.join(elements, ",");
    }

    /**
     * A double quote in a value is doubled, as CSV escapes it. Any exception from the supplier
     * produces an empty quoted field.
     */
    private String csv(Runnable r) {

        String val = "";
        try { val = r.run().replace("\"", "\"\""); } catch (Exception e) { }
        return "\"" + val + "\"";
    }

    /**
     * Within App, this interface hides java.lang.Runnable. It returns a String instead of void.
     */
    interface Runnable {
        String run();
    }
}
