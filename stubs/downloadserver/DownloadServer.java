/*
 * Stand-in for the maker's download server, so that the app's engine has a server to talk to
 * in development and tests. It is not the real server: it serves the products in a folder.
 *
 * The folder holds one product a screen: a folder WIDTHxHEIGHT (320x470, say) with the package
 * (one .zip file) and its version text (version.txt). Every SDK version gets the screen's product.
 *
 * Wire format (HTTP/1.0 or 1.1, answers in UTF-8 text unless they are a package):
 *   GET /product?width=W&height=H&sdk=N
 *     200  three parts on lines: the package's path on this server, its size in bytes, then the
 *          version text (any number of lines)
 *     404  no product for that screen
 *     500  the screen's folder holds no package, or not only one
 *   GET /package/WxH/NAME.zip, with or without "Range: bytes=N-"
 *     200  the whole package; 206 from byte N on, with Content-Range
 *     404  no such package; 416 N is not inside the package
 *
 * By hand: java stubs/downloadserver/DownloadServer.java PRODUCTS_FOLDER [PORT, 8080 by default]
 */
package downloadserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadServer {
    private static final Pattern PRODUCT = Pattern.compile("width=(\\d+)&height=(\\d+)");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    private final File products;
    private final HttpServer server;
    private final ExecutorService workers = Executors.newCachedThreadPool();
    /** Milliseconds to wait after each 64 KB of a package; 0 serves at full speed. */
    public volatile int paceMillis;
    /** The first byte that each package request asked for, in order. */
    public final List<Long> rangeStarts = new CopyOnWriteArrayList<>();

    public DownloadServer(File products, int port) throws IOException {
        this.products = products;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.setExecutor(workers);
        server.createContext("/product", exchange -> answer(exchange, false));
        server.createContext("/package/", exchange -> answer(exchange, true));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        workers.shutdownNow();
    }

    private void answer(HttpExchange exchange, boolean pack) throws IOException {
        try {
            if (pack)
                sendPackage(exchange);
            else
                sendProduct(exchange);
        } catch (IOException | InterruptedException e) {
            exchange.close();
        }
    }

    private void sendProduct(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Matcher screen = PRODUCT.matcher(query == null ? "" : query);
        File folder = screen.find() ? new File(products, screen.group(1) + "x" + screen.group(2)) : null;
        if (folder == null || !folder.isDirectory()) {
            sendText(exchange, 404, "no product for this screen");
            return;
        }
        File[] zips = folder.listFiles((dir, name) -> name.endsWith(".zip"));
        if (zips == null || zips.length != 1) {
            sendText(exchange, 500, "no single package for " + folder.getName());
            return;
        }
        File version = new File(folder, "version.txt");
        String text = version.isFile() ? Files.readString(version.toPath()).strip() : "";
        sendText(exchange, 200, "/package/" + folder.getName() + "/" + zips[0].getName() + "\n"
                + zips[0].length() + "\n" + text);
    }

    private void sendPackage(HttpExchange exchange) throws IOException, InterruptedException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        File file = parts.length == 4 && parts[2].matches("\\d+x\\d+") && parts[3].endsWith(".zip")
                ? new File(new File(products, parts[2]), parts[3]) : null;
        if (file == null || !file.isFile()) {
            sendText(exchange, 404, "no such package");
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher from = RANGE.matcher(range == null ? "" : range);
        long start = from.matches() ? Long.parseLong(from.group(1)) : 0, length = file.length();
        rangeStarts.add(start);
        if (start >= length) {
            sendText(exchange, 416, "bytes */" + length);
            return;
        }
        if (from.matches())
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(from.matches() ? 206 : 200, length - start);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] piece = new byte[65536];
            for (int read; (read = in.read(piece)) > 0; Thread.sleep(paceMillis)) {
                out.write(piece, 0, read);
                out.flush();
            }
        }
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        new DownloadServer(new File(args[0]), port).start();
        System.out.println("download server stand-in on 127.0.0.1:" + port + ", products in " + args[0]);
    }
}
