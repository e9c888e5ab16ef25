/*
 * Runs one HTTPS interview server for the whole test JVM and keeps its interviews.json in step
 * with the interviews the tests add. baseUrl starts the server on a free port on its first call;
 * interview adds a config, writes every config added so far and builds the vidresponse link to it;
 * read lets tests check the records and events the server appends. The state is static, so
 * interviews added by earlier tests stay on the server.
 */
package com.talnotor;

import com.sun.net.httpserver.HttpsServer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import stubs.server.InterviewServer;

/** One stand-in interview server for the whole test run, with the interviews the tests add. */
public class TestServer {

    /**
     * Set only by the first baseUrl call; it is null until then, so read and any direct use of
     * TestServer.data need a baseUrl or interview call first.
     */
    static Path data;
    private static HttpsServer server;
    /**
     * Insertion order is kept, and adding an id again replaces its config in place.
     */
    private static final Map<String, String> interviews = new LinkedHashMap<>();

    /**
     * Synchronized so that concurrent first calls start a single server.
     */
    static synchronized String baseUrl() throws Exception {
        if (server == null) {
            data = Files.createTempDirectory("interview-data");
            server = InterviewServer.start(0, data);
        }
        return "https://localhost:" + server.getAddress().getPort();
    }

    /** Adds an interview with this config and gives its link. */
    static synchronized String interview(String id, String config) throws Exception {
        interviews.put(id, config);
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> entry : interviews.entrySet()) {
            // Worked case: for the first entry the builder holds just "{", so no comma is added;
            // two ids give {"a":{...},"b":{...}}. The config text goes in as it is and must be a
            // JSON object.
            json.append(json.length() > 1 ? "," : "").append('"').append(entry.getKey()).append("\":").append(entry.getValue());
        }
        baseUrl();
        Files.write(data.resolve("interviews.json"), json.append('}').toString().getBytes(StandardCharsets.UTF_8));
        // The upload URL falls under the /uploads/ path that the server accepts uploads to.
        return link(id, baseUrl() + "/uploads/" + id + ".mp4");
    }

    static String link(String id, String uploadUrl) throws Exception {
        // Every value is URL-encoded, and the return URL is the same for all links.
        return "vidresponse://command.respond?id=" + encode(id) + "&upload_url=" + encode(uploadUrl)
                + "&return_url=" + encode("https://portal.example/done") + "&base_url=" + encode(baseUrl());
    }

    static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** A file of the server's data folder, or "" when it is not there. */
    static String read(String name) throws Exception {
        Path file = data.resolve(name);
        // Gives "" for a missing file, so contains checks fail instead of throwing.
        return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
    }
}
