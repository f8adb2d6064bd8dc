package zenrevan.org.deeproot;

import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;

/** What the tests share: the phone that runs the app, and a look at the app's state. */
public abstract class PhoneCase {
    protected Phone p = new Phone();
    private HttpServer server;

    protected String run(String... commands) throws Exception {
        String out = "";
        for (String c : commands) out = p.command(c);
        return out;
    }

    protected List<String> urls() {
        List<String> urls = new ArrayList<String>();
        for (WebView w : Main.hWebView.webViews) urls.add(w.getUrl());
        return urls;
    }

    protected String text(int id) {
        return ((TextView) p.activity().findViewById(id)).getText().toString();
    }

    protected boolean shown(int id) {
        return p.activity().findViewById(id).isShown();
    }

    /** The list reuses row from's holder for row to, as it does when rows scroll by. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected View rebind(int id, int from, int to) {
        RecyclerView list = p.activity().findViewById(id);
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(from));
        adapter.bindViewHolder(holder, from);
        adapter.bindViewHolder(holder, to);
        return holder.itemView;
    }

    protected SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DeepRoot", 0);
    }

    /** A web server on this machine that answers every request with the body, as plain text. */
    protected void serve(int port, final String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }
}
