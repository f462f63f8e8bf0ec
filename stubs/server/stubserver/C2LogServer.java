// Stand-in for the log server of the c2apppass services (not the real one): it keeps each
// svid/usrid call it is sent and answers the store's version code of the app that svid names,
// from stubs/data/c2apppass.tsv; 404 for an app it doesn't know.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class C2LogServer {
    private final Path apps;

    C2LogServer(Path apps) {
        this.apps = apps;
    }

    /** Answers the request when it is a call to the log server (path /c2/api/); false otherwise. */
    boolean handle(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/c2/api/")) return false;
        String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        WebApiServer.record("c2", query);
        Matcher svid = Pattern.compile("(?:^|&)svid=([^&]*)").matcher(query);
        String version = null;
        for (String line : Files.readAllLines(apps, StandardCharsets.UTF_8)) {
            String[] cells = line.split("\t");
            if (svid.find(0) && cells.length == 2 && cells[0].equals(svid.group(1))) version = cells[1];
        }
        byte[] body = (version != null ? version : "unknown app").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(version != null ? 200 : 404, body.length);
        ex.getResponseBody().write(body);
        System.out.println((version != null ? 200 : 404) + " GET " + ex.getRequestURI());
        return true;
    }
}
