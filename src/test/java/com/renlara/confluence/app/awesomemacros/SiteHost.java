/*
 * Creates a temporary site folder of text files, starts a ConfluenceHost over it, and calls that
 * host over HTTP. The no-argument constructor seeds a users file and two spaces, DOC and PRIV, and
 * file and page add more files. start returns a separate SiteHost that shares the same folder and
 * holds the running host and its base URL, so view, request and stop work only on the object start
 * returned. macro builds storage-format markup to put inside page bodies.
 */
package com.renlara.confluence.app.awesomemacros;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import host.ConfluenceHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import io.atlassian.fugue.Option;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * A site folder written by the tests and the host stand-in serving it on a free port. The valid licence
 * below exists only here, in the tests.
 */
class SiteHost {
    /**
     * Both interfaces are written as lambdas: the manager's method returns a present Option
     * holding a licence whose own method returns Option.none.
     */
    static final PluginLicenseManager VALID_LICENCE = () -> Option.<PluginLicense>some(Option::none);

    /**
     * Shared by all instances and raised on each macro call, so every generated macro gets a
     * distinct ac:macro-id in a run (id1, id2, ...).
     */
    private static int ids;
    final Path site;
    String baseUrl;
    private ConfluenceHost host;

    /**
     * Used only by start, so the running copy points at the same folder without creating a new
     * temp directory or rewriting the seed files.
     */
    private SiteHost(Path site) {
        this.site = site;
    }

    SiteHost() throws IOException {
        site = Files.createTempDirectory("site");
        file("users.properties", "alice=Alice Example\nbob=Bob Example\n");
        file("DOC/space.properties", "name=Documentation\nanonymous=true\ncreator=alice\n");
        file("PRIV/space.properties", "name=Private\nviewers=bob\n");
    }

    /**
     * The path is relative to the site folder, and missing folders are created first. An existing
     * file is overwritten, and the method returns this so calls can be chained.
     */
    SiteHost file(String path, String text) throws IOException {
        Path file = site.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /** Stores a page of the DOC space. */
    SiteHost page(String title, String storage) throws IOException {
        // The title is used unchanged as the file name, so "Home" is stored as DOC/Home.xml.
        return file("DOC/" + title + ".xml", storage);
    }

    /** A host serving this site, acting as the user (anonymous when null). */
    SiteHost start(String user, PluginLicenseManager licence) throws Exception {
        // The receiver is left unchanged, and its host and baseUrl stay null. Port 0 lets the host
        // pick a free port, and start returns the base URL.
        SiteHost running = new SiteHost(site);
        running.host = new ConfluenceHost(site, user, licence);
        running.baseUrl = running.host.start(0);
        return running;
    }

    void stop() {
        host.stop();
    }

    /** The view of a DOC page. */
    Document view(String title) throws IOException {
        // Spaces become '+', so "Release Notes" is fetched from /display/DOC/Release+Notes. The
        // base URL lets Jsoup resolve relative links.
        return Jsoup.parse(request("GET", "/display/DOC/" + title.replace(' ', '+'), null).body, baseUrl);
    }

    Response request(String method, String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json");
        if (json != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        Response response = new Response();
        response.status = connection.getResponseCode();
        response.type = connection.getContentType();
        // For status 400 or above, getInputStream would throw, so the error stream is read
        // instead. It can be null, which is why the next check gives an empty body.
        InputStream in = response.status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        response.body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        return response;
    }

    /** A storage-format macro with its parameters (name=value) and an optional rich-text body. */
    static String macro(String name, String body, String... parameters) {
        // The name and parameter values go in as is, without escaping, so any markup in them
        // becomes part of the storage.
        StringBuilder storage = new StringBuilder("<ac:structured-macro ac:name=\"" + name + "\" ac:macro-id=\"id" + (++ids) + "\">");
        for (String parameter : parameters) {
            // The limit of 2 keeps later '=' in the value, so "url=a=b" gives url and a=b. A
            // parameter with no '=' throws ArrayIndexOutOfBoundsException.
            String[] pair = parameter.split("=", 2);
            storage.append("<ac:parameter ac:name=\"").append(pair[0]).append("\">").append(pair[1]).append("</ac:parameter>");
        }
        // A null body leaves out the rich-text-body element entirely.
        if (body != null) {
            storage.append("<ac:rich-text-body>").append(body).append("</ac:rich-text-body>");
        }
        return storage.append("</ac:structured-macro>").toString();
    }

    static class Response {
        int status;
        String type;
        String body;
    }
}
