package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Working replacement for the purchase history on play.google.com/store/account. With the
 * session cookie of the sign-in stand-in it answers rows start to start+num-1 of the account's
 * purchases for the purchaseFilter (apps when none is given), from stubs/purchases.tsv; past the
 * end, the page without the table. Without a session it answers a sign-in page.
 */
public class PurchaseHistory {

    private final SignIn signIn;
    private final List<String[]> rows = new ArrayList<>();

    PurchaseHistory(SignIn signIn) {
        this.signIn = signIn;
        try {
            for (String line : Files.readAllLines(Paths.get(StandIns.stubsDir(), "purchases.tsv"), StandardCharsets.UTF_8))
                add(line);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * One purchase as a line of purchases.tsv: account, filter, date, name, package, price,
     * categories, status, separated by tabs.
     */
    public synchronized void add(String line) {
        if (!line.startsWith("#") && !line.trim().isEmpty()) rows.add(line.split("\t", -1));
    }

    void page(HttpExchange exchange) throws IOException {
        String account = signIn.sessionAccount(exchange.getRequestHeaders().getFirst("Cookie"));
        if (account == null) {
            StandIns.send(exchange, 200, "<html><body><h1>Sign in</h1><form action=\"https://accounts.google.com/ServiceLogin\">"
                    + "<input name=\"Email\"></form></body></html>");
            return;
        }
        Map<String, String> query = SignIn.query(exchange.getRequestURI());
        String filter = query.containsKey("purchaseFilter") ? query.get("purchaseFilter") : "apps";
        int start = Integer.parseInt(query.getOrDefault("start", "0"));
        int num = Integer.parseInt(query.getOrDefault("num", "100"));

        List<String[]> matching = new ArrayList<>();
        synchronized (this) {
            for (String[] row : rows)
                if (row[0].equals(account) && row[1].equals(filter)) matching.add(row);
        }
        StringBuilder html = new StringBuilder("<html><body><div id=\"purchase-history\" class=\"main-content\">");
        if (start < matching.size()) {
            html.append("<table class=\"list-table purchase\"><tbody>");
            for (String[] row : matching.subList(start, Math.min(matching.size(), start + num)))
                html.append(row(filter, row));
            html.append("</tbody></table>");
        }
        StandIns.send(exchange, 200, html.append("</div></body></html>").toString());
    }

    private static String row(String filter, String[] row) {
        String pkg = row[4];
        String path = filter.equals("apps") ? "apps/details" : filter + "/details";
        StringBuilder tr = new StringBuilder("<tr class=\"purchase-row\">");
        tr.append("<td class=\"purchase-image\"><img src=\"//play.google.com/icons/")
                .append(pkg.isEmpty() ? "inapp" : escape(pkg)).append(".png\"></td>");
        if (pkg.isEmpty())
            tr.append("<td class=\"purchase-name\">").append(escape(row[3])).append("</td>");
        else
            tr.append("<td class=\"purchase-name\"><a href=\"/store/").append(path).append("?id=").append(escape(pkg))
                    .append("\">").append(escape(row[3])).append("</a></td>");
        tr.append("<td class=\"purchase-date\">").append(escape(row[2])).append("</td>");
        tr.append("<td class=\"purchase-price\">").append(escape(row[5])).append("</td>");
        tr.append("<td class=\"purchase-cat\">");
        for (String category : row[6].split(";"))
            tr.append("<a href=\"/store/").append(filter).append("\">").append(escape(category)).append("</a>");
        tr.append("</td><td><div class=\"purchase-status\"><div>").append(escape(row[7])).append("</div></div></td>");
        return tr.append("</tr>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
