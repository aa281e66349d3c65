/*
 * Converts prices into the user's currency, reusing cached rates and fetching missing ones over
 * HTTP. convert uses the current rate, scraped from an HTML page. convertNew uses the rate for the
 * first day of the given date's month, read from a JSON service, and falls back to the current
 * rate if that lookup fails. Both return the amount unchanged when the currency already matches
 * the user's, and both share one rate cache for the lifetime of the instance.
 */
package com.velrivo.mypaidapps.currency;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.joda.time.DateTime;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class CurrencyConverter {

    private final HttpClient httpclient = new DefaultHttpClient();
    private String userCurrency;
    private Map<String, String> currencyNames;
    /**
     * Rate cache: current rates are keyed by the bare code, such as "EUR", and historical ones by
     * code, "_" and date, such as "EUR_2015-03-01", so the two kinds never collide.
     */
    private Map<String, Double> conversionRates;
    private Map<String, Double> conversions;
    /**
     * Counts only current-rate fetches, not cache hits or historical fetches.
     */
    int ratesFetched = 0;

    public CurrencyConverter(String targetCurrency) throws IOException {

        Log.d("mypaidapps", "INIT");
        userCurrency = targetCurrency;
        conversionRates = new HashMap<>();
    }

    public double convert(Double number, Currency currency) {
        double newNumber;
        // A matching code skips the network entirely, so a same-currency price never depends on
        // connectivity.
        if (currency.getCurrencyCode().equals(this.userCurrency)) {
            newNumber = number;
        } else {
            newNumber = fetchCurrentFxRate(currency.getCurrencyCode(), number);
        }
        return newNumber;
    }

    public double convertNew(Double number, Currency currency, DateTime date) {
        double newNumber;
        if (currency.getCurrencyCode().equals(this.userCurrency)) {
            newNumber = number;
        } else {
            newNumber = fetchHistoricalRate(currency.getCurrencyCode(), number, date);
        }
        return newNumber;
    }

    /**
     * Fetch the current FX rate
     */
    public Double fetchCurrentFxRate(String currency, Double number) {

        Double converted = 0.0;
        try {
            Double rate;
            // Each currency is fetched at most once per instance; later calls multiply by the
            // cached rate.
            if (!this.conversionRates.containsKey(currency)) {
                Log.d("mypaidapps", "Fetching " + currency);
                Log.d("mypaidapps", ("http://www.fxexchangerate.com/m/converter-1-" + currency
                        + "-to-" + this.userCurrency + ".html#").toLowerCase());
                Document document = Jsoup
                        .connect(("http://www.fxexchangerate.com/m/converter-1-" + currency + "-to-"
                                + this.userCurrency + ".html#").toLowerCase()).get();
                String text = document.select(".currency_s").text();
                // The rate is the first token after the first "=": "1 EUR = 1.0825 USD" becomes
                // "1.0825 USD" and then 1.0825. If no space follows the number, substring throws,
                // and a token that is not a number makes parseDouble throw; neither is caught
                // here.
                text = text.substring(text.indexOf("=") + 1).trim();
                rate = Double.parseDouble(text.substring(0, text.indexOf(" ")).trim());
                Log.d("mypaidapps", rate + "");
                this.conversionRates.put(currency, rate);
                this.ratesFetched++;
            }
            // With a rate of 1.0825, an amount of 100.0 converts to 108.25.
            converted = number * this.conversionRates.get(currency);
        } catch (IOException e) {
            e.printStackTrace();
            // No rate is no conversion: the caller keeps the price unconverted instead of zero.
            throw new IllegalStateException("No rate for " + currency, e);
        }
        return converted;
    }

    public Double fetchHistoricalRate(String currency, Double number, DateTime date) {

        String year = String.valueOf(date.getYear());
        String month = String.format("%02d", date.getMonthOfYear());
        // The day is fixed at "01", so every date in a month shares one cached rate: 2015-03-17
        // uses key "EUR_2015-03-01".
        String day = "01";
        String formattedDate = year + "-" + month + "-" + day;
        String key = currency + "_" + formattedDate;
        try {
            if (!this.conversionRates.containsKey(key)) {
                Log.d("mypaidapps", "Fetching (new)" + key);
                // The price's currency is the base and the user's currency the only symbol, so
                // rates.<userCurrency> in the reply is the multiplier.
                String json = getJson("http://api.fixer.io/" + formattedDate + "?base=" +
                currency + "&symbols=" + this.userCurrency);
                JSONObject jsonObject = new JSONObject(json);
                Double rate = jsonObject.getJSONObject("rates").getDouble(this.userCurrency);
                this.conversionRates.put(key, rate);
            }
            return number * this.conversionRates.get(key);

        } catch (Exception e) {
            // Any failure falls back to the current rate, which may itself throw. Failures include
            // a null body from getJson, a missing field and a network error.
            return fetchCurrentFxRate(currency, number);
        }
    }

    /**
     * Returns the whole response body with every line ending in "\n", or null if any step throws;
     * the stream is closed either way.
     */
    private String getJson(String url) {
        InputStream inputStream = null;
        String result = null;
        try {

            HttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
            HttpGet httpget = new HttpGet(url);
            httpget.setHeader("Content-type", "application/json");

            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();

            inputStream = entity.getContent();
            // json is UTF-8 by default
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null)
            {
                sb.append(line + "\n");
            }
            result = sb.toString();
        } catch (Exception e) {
        }
        finally {
            try{if(inputStream != null)inputStream.close();}catch(Exception squish){}
        }
        return result;
    }
}
