/*
 * Splits a scraped price string into a currency code and an amount. At construction it gathers the
 * currencies of all the device's locales and maps lowercased codes, symbols and their variants to
 * ISO codes. guessCurrency strips the number from the text and looks up what remains.
 * getNumberPart strips everything except the number and decides which separator is the decimal
 * point.
 */
package com.velrivo.mypaidapps.currency;

import android.util.Log;

import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CurrencyParser {

    public Map<String, String> currencyAliases;
    /**
     * A field initializer runs before the constructor body, so the alias map built there sees the
     * full set.
     */
    public Set<Currency> currencies = getAvailableCurrencies();

    public CurrencyParser(Locale userLocale) {

        this.currencyAliases = this.getCurrencyAliases(this.currencies, userLocale);
    }

    public String guessCurrency(String priceText) {
        String currencyPart = getCurrencyPart(priceText).trim().toLowerCase();
        Log.d("mypaidapps", "Parsable currency code: " + currencyPart);
        String currencyCode = this.currencyAliases.get(currencyPart);
        // A second lookup without dots; returns null when neither form matches, as for an unknown
        // symbol.
        if (currencyCode == null) currencyCode = this.currencyAliases.get(currencyPart.replace(".", ""));
        return currencyCode;
    }

    public Double getNumberPart(String priceText) {

        String numberText = priceText;
        int firstDigit = -1;
        int lastDigit = -1;
        int pos = 0;
        for (char c : numberText.toCharArray())
        {
            if (Character.isDigit(c))
            {
                if (firstDigit == -1)
                    firstDigit = pos;
                lastDigit = pos;
            }
            pos++;
        }

        // From the first to the last digit, extract amount and replace
        if (firstDigit >= 0 && lastDigit > firstDigit) {
            numberText = numberText.substring(firstDigit, lastDigit + 1);
        }

        // Keep only digits and the separators . ' and ,. The separator found latest
        // is taken as the decimal delimiter (eg. getting price from $ 100,000.32).
        numberText = numberText.replaceAll("[^\\d.',]", "");

        int comma = numberText.indexOf(",");
        int dot = numberText.indexOf(".");
        int apost = numberText.indexOf("'");

        // Each index is the first occurrence of its separator, and the greatest of them splits the
        // text: for "100,000.32" comma is 3 and dot is 7, so lhs is "100000" and rhs is "32".
        int lastNonDigit = Math.max(Math.max(comma, dot), apost);

        String lhs = (lastNonDigit > -1 ? numberText.substring(0, lastNonDigit)
                : numberText).replaceAll("[^\\d]", "");
        String rhs = (lastNonDigit > -1 ? numberText.substring(lastNonDigit)
                : "").replaceAll("[^\\d]", "");
        // Only exactly two digits after the split are read as cents: "123,45" gives 123.45, but
        // "1,234" gives 1234 because its three digits are joined to the left part. Text without
        // digits leaves both parts empty, and parseDouble throws NumberFormatException.
        double amount = rhs.length() == 2 ? Double.parseDouble(lhs + "." + rhs) :
                Double.parseDouble(lhs + rhs);

        //  For instance, if the input is,
        //  Example 1:   ₱               123,45 (how they do in some countries)
        //  Example 2:   ₱ 123.45.
        //  Example 3:  AU$ 42.00
        //  The price would be stored as,
        //  Example 1:   123.45
        //  Example 2:   123.45
        //  Example 3:  42.00

        Log.d("mypaidapps", "getNumberPart: " + priceText + " => " + amount);

        return amount;
    }

    public String getCurrencyPart(String priceText) {

        // The no-break space is turned into a plain space before trim, because trim only removes
        // characters up to U+0020. "AU$ 42.00" gives "AU$".
        String currencyPart = priceText.replaceAll("[\\d.',]", "").replace("\u00a0", " ").trim();

        // Text reduced to "rs" becomes "inr", which is itself one of the alias keys.
        if (currencyPart.equalsIgnoreCase("rs")|| currencyPart.equalsIgnoreCase("rs."))
            currencyPart = "inr";

        Log.d("mypaidapps", "getCurrencyPart: " + priceText + " => " + currencyPart);

        return currencyPart;
    }

    private Map<String, String> getCurrencyAliases(Set<Currency> currencies, Locale locale) {

        Map<String, String> currencyAliases = new HashMap<>();

        // Later puts overwrite earlier ones, so a symbol shared by several currencies maps to
        // whichever one the set yields last, and HashSet order is not defined.
        for (Currency currency : currencies) {
            String code = currency.getCurrencyCode();
            currencyAliases.put(currency.getCurrencyCode().toLowerCase(), code);

            // Every "d" becomes "$", so "aud" also yields "au$" and "usd" yields "us$".
            currencyAliases.put(currency.getCurrencyCode().toLowerCase().replace("d", "$"), code);

            currencyAliases.put(currency.getSymbol().toLowerCase(), code);

            currencyAliases.put( currency.getSymbol(locale).toLowerCase(), code);

            currencyAliases.put(currency.getCurrencyCode().toLowerCase().replace(".", ""), code);

            currencyAliases.put(currency.getSymbol().toLowerCase().replace(".", ""), code);

            currencyAliases.put(currency.getSymbol(locale).toLowerCase().replace(".", ""), code);
        }
        return currencyAliases;
    }

    private Set<Currency> getAvailableCurrencies() {

        Set<Currency> toret = new HashSet<Currency>();
        Locale[] locs = Locale.getAvailableLocales();
        // Many locales share a currency, but the set keeps one entry for each; locales whose
        // lookup throws are skipped.
        for (Locale loc : locs) {
            try {
                toret.add(Currency.getInstance(loc));
            } catch (Exception exc) {
                // Locale has no currency
            }
        }
        return toret;
    }
}
