// Stand-in for the web service that the app asks (R.string.webservice); the real one can't be had here.
// Start it from the project folder with: java stubs/WebService.java [data file]
// It listens on localhost:8765, the port that R.string.webservice names, and answers
// GET /etlarroz/<token>?consulta=<company>*<day>-<month>-<year> from the data file (stubs/consultas.txt),
// whose lines are token;company;day-month-year;text. Company 0 ("Todo") takes every company.
// The reply is "Consulta: <token>" and then the matching texts, or one line saying there are none;
// a token that the data file does not hold gets 404.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class WebService {
    static final int PORT=8765;
    static final String PATH="/etlarroz/";

    public static void main(String[] args) throws Exception {
        List<String> data=Files.readAllLines(Paths.get(args.length>0 ? args[0] : "stubs/consultas.txt"),StandardCharsets.UTF_8);
        HttpServer server=HttpServer.create(new InetSocketAddress("localhost",PORT),0);
        server.createContext(PATH,exchange -> answer(exchange,data));
        server.start();
        System.out.println("WebService listening on http://localhost:"+PORT+PATH);
    }

    static void answer(HttpExchange exchange, List<String> data) throws java.io.IOException {
        String token=exchange.getRequestURI().getPath().substring(PATH.length());
        String raw=exchange.getRequestURI().getRawQuery();
        String query=raw!=null && raw.startsWith("consulta=") ? URLDecoder.decode(raw.substring(9),StandardCharsets.UTF_8) : "";
        String[] asked=query.split("\\*",2);
        String company=asked[0].trim(), date=asked.length>1 ? date(asked[1]) : "";
        boolean known=false;
        StringBuilder reply=new StringBuilder("Consulta: "+token);
        int found=0;
        for (String line : data) {
            String[] f=line.split(";",4);
            if (f.length<4 || !f[0].equals(token)) continue;
            known=true;
            if ((company.equals("0") || f[1].equals(company)) && date(f[2]).equals(date)) {
                reply.append('\n').append(f[3]);
                found++;
            }
        }
        if (!known) { exchange.sendResponseHeaders(404,-1); exchange.close(); return; }
        if (found==0) reply.append("\nNo hay datos de ").append(token).append(" para esa empresa y fecha.");
        byte[] body=reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type","text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200,body.length);
        try (OutputStream out=exchange.getResponseBody()) { out.write(body); }
    }

    /** "05-3-2026" and "5-03-2026" are the same day. */
    static String date(String text) {
        StringBuilder normal=new StringBuilder();
        for (String part : text.trim().split("-")) {
            try { normal.append(Integer.parseInt(part.trim())); } catch (NumberFormatException e) { normal.append(part.trim()); }
            normal.append('-');
        }
        return normal.toString();
    }
}
