/*
 * Serves one folder over HTTP through NanoHTTPD's serve callback. A POST goes to saveUploads,
 * which has NanoHTTPD parse the multipart body into temporary files and copies each one into the
 * folder under the client's file name; the listing is then shown with a status line. Any other
 * method with a non-empty path downloads that file, and an empty path gives the listing. The
 * listing page escapes text with escape, builds links with urlEncode, and its form posts back to
 * this server. The folder is read afresh on each request.
 */
package com.garmevel.ezpeaklive.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * A small web server over one folder. GET / shows an HTML page listing the folder's files, each a
 * link that downloads it; GET /name downloads that file. A file POSTed as a multipart upload (a
 * form field of type file) is saved into the folder under its own name, replacing a file of that
 * name, and the listing is shown again.
 */
public class FileWebServer extends NanoHTTPD {
    private final File _folder;
    private String _title = "Files";

    public FileWebServer(int port, File folder) {
        super(port);
        _folder = folder;
    }

    /** Sets the title of the listing page. */
    public void setTitle(String title) {
        _title = title;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String message = null;
        if (session.getMethod() == Method.POST) {
            try {
                message = saveUploads(session);
            } catch (IOException | ResponseException e) {
                // The page is not shown after a failed upload; the client gets a 500 with the
                // exception message as plain text.
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Upload failed: " + e.getMessage());
            }
        } else {
            // Leading slashes are stripped, so both "/" and "//" give an empty name and fall
            // through to the listing.
            String name = session.getUri().replaceFirst("^/+", "");
            if (!name.isEmpty()) {
                return download(name);
            }
        }
        return newFixedLengthResponse(Response.Status.OK, MIME_HTML, listing(message));
    }

    private Response download(String name) {
        File file = new File(_folder, name);
        // Only plain names count: for "sub/a.txt", getName gives "a.txt", which differs from the
        // name, so the request is answered as not found, just like a missing file or a directory.
        if (!new File(name).getName().equals(name) || !file.isFile()) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found: " + name);
        }
        try {
            Response response = newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(name), new FileInputStream(file), file.length());
            // Quotes are removed from the name so they cannot end the quoted filename value early.
            response.addHeader("Content-Disposition", "attachment; filename=\"" + name.replace("\"", "") + "\"");
            return response;
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Cannot read " + name);
        }
    }

    /** Saves the uploaded files into the folder; returns a line for the page. */
    private String saveUploads(IHTTPSession session) throws IOException, ResponseException {
        Map<String, String> files = new HashMap<>();
        // parseBody fills this map with each form field name mapped to the path of its temporary
        // upload file; the client's original file name ends up in the parameters under that same
        // field name.
        session.parseBody(files);
        Map<String, List<String>> params = session.getParameters();
        StringBuilder saved = new StringBuilder();
        for (Map.Entry<String, String> upload : files.entrySet()) {
            List<String> names = params.get(upload.getKey());
            // getName drops any directory part the client sent, so "C:\x\a.txt" or "x/a.txt" is
            // saved as its last component.
            String name = names == null || names.isEmpty() ? "" : new File(names.get(0)).getName();
            File temp = new File(upload.getValue());
            if (name.isEmpty() || !temp.isFile()) {
                continue;
            }
            // The folder is created on the first upload if it is missing.
            _folder.mkdirs();
            try (InputStream in = new FileInputStream(temp); OutputStream out = new FileOutputStream(new File(_folder, name))) {
                byte[] buffer = new byte[16384];
                // read returns -1 at end of stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Two uploads a and b give "Saved a, b".
            saved.append(saved.length() == 0 ? "Saved " : ", ").append(name);
        }
        return saved.length() == 0 ? "No file was uploaded" : saved.toString();
    }

    private String listing(String message) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(escape(_title)).append("</title></head><body><h1>").append(escape(_title)).append("</h1>");
        if (message != null) {
            html.append("<p>").append(escape(message)).append("</p>");
        }
        html.append("<ul>");
        // listFiles returns null when the folder does not exist, which gives an empty list.
        File[] files = _folder.listFiles(File::isFile);
        if (files != null) {
            // Files are sorted by their path names.
            Arrays.sort(files);
            for (File file : files) {
                html.append("<li><a href=\"/").append(urlEncode(file.getName())).append("\">")
                        .append(escape(file.getName())).append("</a> (").append(file.length()).append(" bytes)</li>");
            }
        }
        return html.append("</ul><form method=\"post\" enctype=\"multipart/form-data\">")
                .append("<input type=\"file\" name=\"file\"> <input type=\"submit\" value=\"Upload\"></form></body></html>")
                .toString();
    }

    private static String escape(String text) {
        // The & is replaced first so that the entities added afterwards are not escaped a second
        // time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String urlEncode(String text) {
        try {
            // URLEncoder turns a space into +, which a URL path reads as a literal plus, so "my
            // file.txt" becomes "my%20file.txt".
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
