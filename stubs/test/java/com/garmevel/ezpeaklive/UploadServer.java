/*
 * Stand-in for the charge-log upload server that ChargeLogger posts to (kURL_XMLUpload), which
 * can't be had (test code only). It serves HTTPS on this machine's port 443 with its own
 * certificate (stubs/test/resources/upload-server.p12); the run resolves the upload host to this
 * machine and trusts that certificate (surefire's argLine in pom.xml), so the URL in the app stays.
 * It takes one multipart/form-data upload per POST, keeps the file under its form file name and
 * answers "<success>"; a request without a file gets "<error>".
 */
package com.garmevel.ezpeaklive;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UploadServer implements AutoCloseable {
    private static final char[] PASSWORD = "upload-server".toCharArray();

    private final HttpsServer _server;
    private final Map<String, byte[]> _files = new LinkedHashMap<>();

    public UploadServer() throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/test/resources/upload-server.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        _server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        _server.setHttpsConfigurator(new HttpsConfigurator(tls));
        _server.createContext("/", this::handle);
        _server.start();
    }

    /** The files received so far, by name, in arrival order. */
    public synchronized Map<String, byte[]> files() {
        return new LinkedHashMap<>(_files);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=(.+)").matcher(type == null ? "" : type);
        String answer = "<error>no file</error>";
        if ("POST".equals(exchange.getRequestMethod()) && boundary.find()) {
            // ISO-8859-1 keeps one char per byte, so text positions are byte positions
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String delimiter = "--" + boundary.group(1).trim();
            int part = text.indexOf(delimiter);
            int headersEnd = part < 0 ? -1 : text.indexOf("\r\n\r\n", part);
            Matcher name = Pattern.compile("filename=\"([^\"]+)\"").matcher(headersEnd < 0 ? "" : text.substring(part, headersEnd));
            int end = headersEnd < 0 ? -1 : text.indexOf("\r\n" + delimiter, headersEnd + 4);
            if (name.find() && end > 0) {
                synchronized (this) {
                    _files.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, end));
                }
                answer = "<success>" + name.group(1) + "</success>";
            }
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    @Override
    public void close() {
        _server.stop(0);
    }
}
