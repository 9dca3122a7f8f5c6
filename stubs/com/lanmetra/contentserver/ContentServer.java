/*
 * Stand-in for the app's content API, which can't be had here: a small HTTP server on a loopback
 * port (the JDK's com.sun.net.httpserver) that serves an app's documents and feeds from a folder.
 * Used by the start and by tests; the sample documents are in the "content" folder beside this
 * file. Point the app at it with the system property "api_base_url" (see ApiConfig).
 */
package com.lanmetra.contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves GET (and HEAD) requests with the file at the request path under the folder; in JSON,
 * XML and HTML files, "{{server}}" becomes the server's base URL, so documents can link to each
 * other. PUT, POST and PATCH keep their body for later GETs of the path (and answer with it); DELETE
 * removes the path. Writes stay in memory: the folder is never changed.
 * <p>
 * A folder that holds a file named "authorization" is members-only: a request for a path in it or
 * below it is answered 401 unless its Authorization header is that file's text. The file itself
 * is never served.
 * </p>
 */
public class ContentServer
{
    /** The sample documents, relative to the project folder. */
    public static final String SAMPLE_CONTENT = "stubs/com/lanmetra/contentserver/content";
    /** The port of the API's default base URL (string resource api_base_url). */
    public static final int DEFAULT_PORT = 8089;

    private static final String SERVER_PLACEHOLDER = "{{server}}";
    private static final String AUTHORIZATION_FILE = "authorization";

    private final File root;
    private final HttpServer server;
    private final Map<String, byte[]> written = new ConcurrentHashMap<>();
    private final Set<String> deleted = ConcurrentHashMap.newKeySet();

    /**
     * @param root the folder to serve.
     * @param port the loopback port; 0 takes a free one.
     */
    public ContentServer(File root, int port) throws IOException
    {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start()
    {
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    /**
     * @return e.g. "http://127.0.0.1:8089".
     */
    public String getBaseUrl()
    {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + getPort();
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();

            if (path.endsWith("/" + AUTHORIZATION_FILE))
            {
                respond(exchange, 404, null, new byte[0]);
                return;
            }

            String authorization = getAuthorization(path);
            if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization")))
            {
                respond(exchange, 401, null, new byte[0]);
                return;
            }

            if (method.equals("PUT") || method.equals("POST") || method.equals("PATCH"))
            {
                byte[] body = readAll(exchange.getRequestBody());
                written.put(path, body);
                deleted.remove(path);
                respond(exchange, 200, exchange.getRequestHeaders().getFirst("Content-Type"), body);
                return;
            }

            byte[] content = read(path);

            if (method.equals("DELETE"))
            {
                if (content != null)
                {
                    written.remove(path);
                    deleted.add(path);
                }
                respond(exchange, content != null ? 200 : 404, null, new byte[0]);
                return;
            }

            if (content == null)
            {
                respond(exchange, 404, null, new byte[0]);
                return;
            }

            String type = getContentType(path);
            if (type.startsWith("text/") || type.endsWith("json"))
            {
                content = new String(content, StandardCharsets.UTF_8).replace(SERVER_PLACEHOLDER, getBaseUrl()).getBytes(StandardCharsets.UTF_8);
            }

            respond(exchange, 200, type, method.equals("HEAD") ? null : content);
        }
        finally
        {
            exchange.close();
        }
    }

    /**
     * @return the body kept for the path, else the file's bytes; null when there is neither.
     */
    private byte[] read(String path) throws IOException
    {
        if (written.containsKey(path))
            return written.get(path);

        File file = new File(root, path).getCanonicalFile();
        if (deleted.contains(path) || !file.isFile() || !file.getPath().startsWith(root.getPath() + File.separator))
            return null;

        return Files.readAllBytes(file.toPath());
    }

    /**
     * @return the text of the authorization file in the path's folder or the nearest folder above
     * it within the root; null when there is none.
     */
    private String getAuthorization(String path) throws IOException
    {
        for (File folder = new File(root, path).getCanonicalFile().getParentFile(); folder != null && folder.getPath().startsWith(root.getPath()); folder = folder.getParentFile())
        {
            File file = new File(folder, AUTHORIZATION_FILE);
            if (file.isFile())
                return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        }

        return null;
    }

    private static String getContentType(String path)
    {
        if (path.endsWith(".json"))
            return "application/json";
        if (path.endsWith(".xml"))
            return "text/xml; charset=utf-8";
        if (path.endsWith(".html"))
            return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    private static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException
    {
        if (type != null)
            exchange.getResponseHeaders().set("Content-Type", type);

        exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);

        if (body != null && body.length > 0)
        {
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /**
     * Serves a folder (default: the sample documents) on a port (default: DEFAULT_PORT) until
     * stopped.
     */
    public static void main(String[] args) throws IOException
    {
        ContentServer server = new ContentServer(new File(args.length > 0 ? args[0] : SAMPLE_CONTENT),
                args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
        server.start();
        System.out.println("Serving " + server.root + " at " + server.getBaseUrl());
    }
}
