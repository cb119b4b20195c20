// Stand-in servers for the app: one HTTPS process on 127.0.0.1:443 answering for the sign-in,
// portal, records, vision and AWS hosts, chosen by the request's Host header.
//
// Usage: java -cp target/test-classes:<gson jar> stubserver.StubServer [stubs/server folder]
// System properties: stub.bind (default 127.0.0.1), stub.port (default 443), stub.log (true prints
// one line per request). POST https://localhost/reset starts again from seed.json.
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    /** Password of server.p12 and truststore.p12. */
    static final String STORE_PASSWORD = "stubpass";

    private final JsonObject seed;
    private final Object lock = new Object();
    private Store store;
    private SignIn signIn;
    private Portal portal;
    private Records records;
    private Vision vision;
    private Aws aws;

    StubServer(JsonObject seed) {
        this.seed = seed;
        reset();
    }

    /** Drops everything kept so far and starts again from the seed. */
    private void reset() {
        store = new Store(seed.deepCopy());
        signIn = new SignIn(store);
        portal = new Portal(store);
        records = new Records(store);
        vision = new Vision(store);
        aws = new Aws(store);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        File dir = new File(args.length > 0 ? args[0] : "stubs/server");
        JsonObject seed = Http.GSON.fromJson(
                new String(Files.readAllBytes(new File(dir, "seed.json").toPath()), StandardCharsets.UTF_8), JsonObject.class);
        StubServer stub = new StubServer(seed);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "server.p12"))) {
            keys.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, STORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        String bind = System.getProperty("stub.bind", "127.0.0.1");
        int port = Integer.getInteger("stub.port", 443);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(bind, port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", stub::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stub server ready");
        System.out.flush();
    }

    /** Reads the request, lets the host's stand-in answer it under one lock, then sends the answer. */
    private void serve(HttpExchange ex) {
        try {
            Http.Request r = new Http.Request(ex);
            Http.Response res;
            try {
                synchronized (lock) {
                    res = route(r);
                }
            } catch (Http.Fail f) {
                res = f.response;
            } catch (RuntimeException e) {
                e.printStackTrace();
                res = Http.json(500, Http.error("stand-in failure: " + e));
            }
            if (Boolean.getBoolean("stub.log")) System.out.println(r.method + " " + r.host + "/" + r.path + " -> " + res.status);
            Http.send(ex, res);
        } catch (Exception e) {
            e.printStackTrace();
            ex.close();
        }
    }

    private Http.Response route(Http.Request r) {
        switch (r.host) {
            case "login.example":
                return signIn.handle(r);
            case "portal-api.example":
                return portal.handle(r);
            case "records-api.example":
                return records.handle(r);
            case "vision-api.example":
                return vision.handle(r);
            case "localhost":
                // Tests call POST https://localhost/reset to start again from the seed.
                if (r.match("POST", "reset") != null) {
                    reset();
                    return Http.empty(204);
                }
                return Http.text(404, "text/plain", "localhost answers only POST /reset\n");
            default:
                if (r.host.endsWith(".amazonaws.com")) return aws.handle(r);
                return Http.text(404, "text/plain", "no stand-in serves " + r.host + "\n");
        }
    }
}
