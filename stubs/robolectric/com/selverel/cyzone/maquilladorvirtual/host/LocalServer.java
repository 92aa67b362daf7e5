package com.selverel.cyzone.maquilladorvirtual.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the app's backend (menu, catalogue, looks, country and look images), whose hosts
 * are placeholders (*.example). A small HTTP server on this machine serving stubs/data, reached as
 * the JVM's proxy: start() sets http(s).proxyHost/Port, so the app's own URLs arrive here
 * unchanged; https requests come through a CONNECT tunnel and are answered with stubs/data's
 * certificate, which start() makes the JVM trust. The country code answered is
 * stubs/data/countrycode.txt, or the system property "server.country" when set.
 */
public class LocalServer
{
    static final File DATA = new File("stubs/data");
    static final String STORE_PASSWORD = "stubdata";

    private static LocalServer running;

    private final ServerSocket serverSocket;
    private final SSLContext sslContext;

    /**
     * Starts the server (again after stop) and points the JVM's proxy at it. Robolectric loads this
     * class once per sandbox (per graphics mode), while the proxy settings are the JVM's: each call
     * points them at this copy's server again, so the stop() that follows stops the server the
     * requests go to.
     */
    public static synchronized LocalServer start() throws Exception
    {
        if (running == null)
        {
            running = new LocalServer();
        }
        running.pointProxy();
        return running;
    }

    /**
     * Stops the server; the proxy settings stay, so requests fail as with the server down.
     */
    public static synchronized void stop() throws IOException
    {
        if (running != null)
        {
            running.serverSocket.close();
            running = null;
        }
    }

    private LocalServer() throws Exception
    {
        File store = new File(DATA, "server.p12");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store))
        {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, STORE_PASSWORD.toCharArray());
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keys.getKeyManagers(), null, null);
        // Sets up the TLS tables now: once Robolectric has put Conscrypt first among the JVM's
        // providers (the launcher starts it after this server), the JDK's TLS can't build them.
        sslContext.createSSLEngine();

        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        Thread acceptor = new Thread(this::acceptLoop, "LocalServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void pointProxy()
    {
        String port = Integer.toString(serverSocket.getLocalPort());
        for (String scheme : new String[] { "http", "https" })
        {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", port);
        }
    }

    private void acceptLoop()
    {
        while (!serverSocket.isClosed())
        {
            try
            {
                final Socket socket = serverSocket.accept();
                Thread worker = new Thread(() -> serve(socket), "LocalServer-connection");
                worker.setDaemon(true);
                worker.start();
            }
            catch (IOException e)
            {
                // closed by stop()
            }
        }
    }

    private void serve(Socket socket)
    {
        try (Socket s = socket)
        {
            String[] request = readHead(s.getInputStream());
            if (request == null)
            {
                return;
            }
            if (request[0].equals("CONNECT"))
            {
                OutputStream out = s.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                SSLSocket tls = (SSLSocket) sslContext.getSocketFactory().createSocket(s, null, s.getPort(), true);
                tls.setUseClientMode(false);
                String host = request[1].replaceFirst(":443$", "");
                request = readHead(tls.getInputStream());
                if (request != null)
                {
                    request[1] = "https://" + host + request[1];
                    answer(request, tls.getOutputStream());
                }
                tls.close();
            }
            else
            {
                answer(request, s.getOutputStream());
            }
        }
        catch (IOException e)
        {
            System.err.println("LocalServer: " + e);
        }
    }

    /**
     * Reads the request line and headers; returns {method, target} or null at end of stream.
     */
    private static String[] readHead(InputStream in) throws IOException
    {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        int b;
        while (matched < 4 && (b = in.read()) != -1)
        {
            head.write(b);
            matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
        }
        String text = head.toString("ISO-8859-1");
        String[] parts = text.split("\r\n", 2)[0].split(" ");
        return parts.length < 2 ? null : new String[] { parts[0], parts[1] };
    }

    private void answer(String[] request, OutputStream out) throws IOException
    {
        URI uri = URI.create(request[1]);
        File file = route(uri.getPath(), uri.getQuery());
        byte[] body;
        String status;
        String type = "text/plain; charset=utf-8";
        if ("/mobile/shop/countrycode.php".equals(uri.getPath()))
        {
            status = "200 OK";
            body = country().getBytes(StandardCharsets.UTF_8);
        }
        else if (file != null && file.isFile())
        {
            status = "200 OK";
            body = Files.readAllBytes(file.toPath());
            type = contentType(file.getName());
        }
        else
        {
            status = "404 Not Found";
            body = "not found".getBytes(StandardCharsets.UTF_8);
        }
        System.out.println("LocalServer: " + request[0] + " " + request[1] + " -> " + status);

        String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        if (!request[0].equals("HEAD"))
        {
            out.write(body);
        }
        out.flush();
    }

    /**
     * The backend's scripts and the files under stubs/data they answer with; any other path is a
     * file under stubs/data (the look images).
     */
    private static File route(String path, String query)
    {
        if (path == null || path.contains(".."))
        {
            return null;
        }
        switch (path)
        {
            case "/data/app/menujson.php":
                return new File(DATA, "menu.json");
            case "/cms/productcsv_wrapper.php":
                String mode = parameter(query, "mode");
                if ("product".equals(mode))
                    return new File(DATA, "products.csv");
                if ("color".equals(mode))
                    return new File(DATA, "colors.csv");
                if ("looks".equals(mode))
                    return new File(DATA, "looks.json");
                return null;
            default:
                return new File(DATA, path);
        }
    }

    private static String parameter(String query, String name)
    {
        if (query != null)
        {
            for (String pair : query.split("&"))
            {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals(name))
                {
                    return kv.length > 1 ? kv[1] : "";
                }
            }
        }
        return null;
    }

    private static String country() throws IOException
    {
        String country = System.getProperty("server.country");
        if (country == null)
        {
            country = new String(Files.readAllBytes(new File(DATA, "countrycode.txt").toPath()), StandardCharsets.UTF_8);
        }
        return country.trim();
    }

    private static String contentType(String name)
    {
        if (name.endsWith(".json"))
            return "application/json; charset=utf-8";
        if (name.endsWith(".csv"))
            return "text/csv; charset=utf-8";
        if (name.endsWith(".png"))
            return "image/png";
        if (name.endsWith(".jpg"))
            return "image/jpeg";
        return "text/plain; charset=utf-8";
    }
}
