/*
 * Fetches one query reply over HTTP. isConnected tells the caller whether a network is up. get
 * builds the request address from R.string.webservice, the token and the URL-encoded query, and
 * reads the whole body. It decodes the body as UTF-8 and hands the text to SMSModel's text
 * constructor, which the tests show stores replies to a known query. get does blocking network
 * I/O, so it belongs off Android's main thread.
 */
package code43w.etlarroz;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the web service whose base address is R.string.webservice. Each query is asked as
 * GET <webservice><token>?consulta=<query>, and the reply text is parsed by SMSModel.
 */
public class IDEApi {
    private Context context;

    public IDEApi(Context context) { this.context=context; }
    public boolean isConnected() {
        ConnectivityManager manager=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network=manager.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo gives null and this returns false; the
        // tests use that to simulate being offline.
        return network!=null && network.isConnected();
    }
    /**
     * Returns null when the request fails or the service does not answer with 200.
     */
    public SMSModel get(String token, String query) {
        try {
            // Only the query is URL-encoded; the token is appended as is. URLEncoder leaves '*'
            // and '-' unchanged, so a query such as 0*15-3-2026 goes out unaltered, while a space
            // would become '+'.
            URL url=new URL(context.getResources().getString(R.string.webservice)+token+"?consulta="+URLEncoder.encode(query,"UTF-8"));
            HttpURLConnection connection=(HttpURLConnection)url.openConnection();
            // Fifteen seconds to connect and thirty seconds between reads; a stalled server raises
            // a timeout that the outer catch turns into null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try {
                // getResponseCode sends the request; any other status, such as the 404 the local
                // service gives an unknown token, yields null. The finally still disconnects.
                if (connection.getResponseCode()!=HttpURLConnection.HTTP_OK) return null;
                InputStream in=connection.getInputStream();
                ByteArrayOutputStream reply=new ByteArrayOutputStream();
                byte[] buffer=new byte[4096];
                // Reads 4096-byte chunks until read returns -1 at end of stream. Bytes are
                // gathered first and decoded once, so a multi-byte UTF-8 character split across
                // two chunks is not broken.
                for (int n=in.read(buffer); n!=-1; n=in.read(buffer)) reply.write(buffer,0,n);
                in.close();
                return new SMSModel(context, reply.toString("UTF-8"));
            }
            finally { connection.disconnect(); }
        }
        catch(Exception e) { return null; }
    }
}
