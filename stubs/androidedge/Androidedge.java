/*
 * Stand-in for the edge runtime's Android binding (a Go library bound for Android, not available
 * here), with only the members the app calls. It does the runtime's work that the app relies on:
 * applies the SQLite migrations once each, serves the POS UI folder on 127.0.0.1:6354, reports
 * its status as JSON and writes dataRoot/logs/edge-runtime.log. The licence server, cloud sync and
 * print worker are the real runtime's business: this stand-in makes no licence decision and calls
 * no outside server.
 */
package androidedge;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import org.json.JSONObject;

public abstract class Androidedge {
    private static final int PORT = 6354;
    private static final Object lock = new Object();
    private static String state = "stopped";
    private static String edge = "stopped";
    private static String sqlite = "stopped";
    private static String http = "stopped";
    private static String errorCode = "";
    private static CountDownLatch stopSignal;

    private Androidedge() {}

    /** Blocks until stop(); returns "" on a clean stop or the error code when starting fails. */
    public static String start(String dataRoot, String migrationsRoot, String posUiRoot,
            String licenseServerUrl, String cloudSyncUrl, String logLevel, String terminalName,
            boolean printWorkerEnabled, boolean legacyTrustAugmentation) {
        CountDownLatch stop = new CountDownLatch(1);
        synchronized (lock) {
            stopSignal = stop;
            state = edge = sqlite = http = "starting";
            errorCode = "";
        }
        File log = new File(dataRoot, "logs/edge-runtime.log");
        log(log, json("operation", "edge.start", "terminal_name", terminalName, "log_level", logLevel,
                "legacy_trust_augmentation", String.valueOf(legacyTrustAugmentation)));
        SQLiteDatabase database = null;
        HttpServer server = null;
        String result = "";
        try {
            try {
                database = migrate(new File(dataRoot, "edge.db"), new File(migrationsRoot));
                synchronized (lock) {
                    sqlite = "ready";
                }
            } catch (IOException | RuntimeException error) {
                return result = fail("EDGE_SQLITE_MIGRATION_FAILED");
            }
            try {
                server = serve(new File(posUiRoot).getCanonicalFile());
                synchronized (lock) {
                    http = "ready";
                }
            } catch (IOException error) {
                return result = fail("EDGE_HTTP_PORT_UNAVAILABLE");
            }
            synchronized (lock) {
                state = edge = "ready";
            }
            stop.await();
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        } finally {
            if (server != null) server.stop(0);
            if (database != null) database.close();
            synchronized (lock) {
                if (result.isEmpty()) state = edge = sqlite = http = "stopped";
                if (stopSignal == stop) stopSignal = null;
            }
            log(log, json("operation", "edge.stop", "error_code", result));
        }
        return result;
    }

    /** Ends a blocked start; harmless when nothing runs. */
    public static void stop() {
        synchronized (lock) {
            if (stopSignal == null) return;
            state = edge = sqlite = http = "stopping";
            stopSignal.countDown();
        }
    }

    public static String status() {
        synchronized (lock) {
            return json("state", state, "edge", edge, "sqlite", sqlite, "http", http,
                    "error_code", errorCode);
        }
    }

    private static String fail(String code) {
        synchronized (lock) {
            // The failed component and every one not yet ready fail with the same code.
            state = edge = "failed";
            if (!sqlite.equals("ready")) sqlite = "failed";
            if (!http.equals("ready")) http = "failed";
            errorCode = code;
        }
        return code;
    }

    /** Applies each .sql file of the folder in name order, each once, recorded in schema_migrations. */
    private static SQLiteDatabase migrate(File databaseFile, File migrations) throws IOException {
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(databaseFile, null);
        try {
            database.execSQL("CREATE TABLE IF NOT EXISTS schema_migrations (name TEXT PRIMARY KEY)");
            String[] names = migrations.list((folder, name) -> name.endsWith(".sql"));
            if (names == null) throw new IllegalStateException("No migrations folder");
            Arrays.sort(names);
            for (String name : names) {
                if (DatabaseUtils.longForQuery(database,
                        "SELECT COUNT(*) FROM schema_migrations WHERE name = ?", new String[] {name}) > 0) {
                    continue;
                }
                String sql = new String(Files.readAllBytes(new File(migrations, name).toPath()),
                        StandardCharsets.UTF_8);
                database.beginTransaction();
                try {
                    for (String statement : sql.split(";")) {
                        if (!statement.replaceAll("(?m)--.*$", "").isBlank()) database.execSQL(statement);
                    }
                    ContentValues applied = new ContentValues();
                    applied.put("name", name);
                    database.insertOrThrow("schema_migrations", null, applied);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
            return database;
        } catch (IOException | RuntimeException error) {
            database.close();
            throw error;
        }
    }

    /** Serves the files of root: "/" is index.html, the query is ignored, nothing outside root. */
    private static HttpServer serve(File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(root, path.equals("/") ? "index.html" : path).getCanonicalFile();
            if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
                respond(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                respond(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
            }
        });
        server.start();
        return server;
    }

    private static void respond(HttpExchange exchange, int code, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".js")) return "text/javascript; charset=utf-8";
        if (name.endsWith(".css")) return "text/css; charset=utf-8";
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".svg")) return "image/svg+xml";
        if (name.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }

    private static String json(String... namesAndValues) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < namesAndValues.length; i += 2) {
            if (i > 0) json.append(',');
            json.append(JSONObject.quote(namesAndValues[i])).append(':')
                    .append(JSONObject.quote(namesAndValues[i + 1]));
        }
        return json.append('}').toString();
    }

    private static void log(File file, String line) {
        File folder = file.getParentFile();
        if (folder != null) folder.mkdirs();
        try (FileOutputStream output = new FileOutputStream(file, true)) {
            output.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // The runtime keeps running when its log can't be written.
        }
    }
}
