package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Working replacement for the exchange-rate servers on port 80, computed from the dated table in
 * stubs/rates.tsv: www.fxexchangerate.com's converter page (/m/converter-1-X-to-Y.html, today's
 * rate in an element of class currency_s) and api.fixer.io's dated rates
 * (/YYYY-MM-DD?base=X&symbols=Y). Any other path is a row icon: the placeholder stubs/icon.png.
 */
public class ExchangeRates {

    private static final Pattern CONVERTER = Pattern.compile("/m/converter-1-([a-z]{3})-to-([a-z]{3})\\.html");
    private static final Pattern DATED = Pattern.compile("/(\\d{4}-\\d{2}-\\d{2})");

    /** Per date, how many units of each currency one euro buys. */
    private final TreeMap<String, Map<String, BigDecimal>> table = new TreeMap<>();
    private final byte[] icon;
    /** Rate requests answered so far. */
    public final AtomicInteger rateRequests = new AtomicInteger();

    ExchangeRates() {
        try {
            for (String line : Files.readAllLines(Paths.get(StandIns.stubsDir(), "rates.tsv"), StandardCharsets.UTF_8)) {
                if (line.startsWith("#") || line.trim().isEmpty()) continue;
                String[] cells = line.split("\t");
                table.computeIfAbsent(cells[0], date -> new HashMap<>()).put(cells[1], new BigDecimal(cells[2]));
            }
            icon = Files.readAllBytes(Paths.get(StandIns.stubsDir(), "icon.png"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Units of "to" that one unit of "from" buys on the latest table date on or before date. */
    BigDecimal rate(String from, String to, String date) {
        Map.Entry<String, Map<String, BigDecimal>> entry = table.floorEntry(date);
        Map<String, BigDecimal> rates = (entry == null ? table.firstEntry() : entry).getValue();
        if (!rates.containsKey(from) || !rates.containsKey(to)) return null;
        return rates.get(to).divide(rates.get(from), 6, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher converter = CONVERTER.matcher(path);
        Matcher dated = DATED.matcher(path);
        if (converter.matches()) {
            rateRequests.incrementAndGet();
            String from = converter.group(1).toUpperCase(), to = converter.group(2).toUpperCase();
            BigDecimal rate = rate(from, to, table.lastKey());
            if (rate == null) StandIns.send(exchange, 404, "<html><body>Unknown currency</body></html>");
            else StandIns.send(exchange, 200, "<html><body><div class=\"currency_s\">1 " + from + " = "
                    + rate.toPlainString() + " " + to + "</div></body></html>");
        } else if (dated.matches()) {
            rateRequests.incrementAndGet();
            Map<String, String> query = SignIn.query(exchange.getRequestURI());
            String from = query.get("base"), to = query.get("symbols");
            BigDecimal rate = rate(from, to, dated.group(1));
            String json = rate == null ? "{\"error\":\"Invalid base\"}"
                    : "{\"base\":\"" + from + "\",\"date\":\"" + dated.group(1) + "\",\"rates\":{\"" + to + "\":" + rate.toPlainString() + "}}";
            StandIns.send(exchange, rate == null ? 422 : 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        } else {
            StandIns.send(exchange, 200, "image/png", icon);
        }
    }
}
