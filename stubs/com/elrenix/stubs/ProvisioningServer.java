/*
 * Runs an HTTP server on the loopback address that answers every posted form with an opxml status
 * drawn from whitespace-split data lines. The form field named by the first "key" row holds the
 * brand pin. A missing brand row gives status 1, a brand whose third field isn't "yes" gives 2,
 * and an unknown user or mismatched password gives 4. Otherwise the answer is status 5, with the
 * user's balance and the brand's twelve settings as tags.
 */
package com.elrenix.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Stand-in for the operator's provisioning server, which can't be had here: an HTTP server on
 * 127.0.0.1 that answers each posted account from a data file (stubs/provisioning.txt says its form).
 * Usage: java stubs/com/elrenix/stubs/ProvisioningServer.java PORT [DATA_FILE]
 */
public class ProvisioningServer {
    public static final int STATUS_OK = 5;
    public static final int STATUS_INACTIVE = 2;
    public static final int STATUS_WRONG_BRANDPIN = 1;
    public static final int STATUS_WRONG_CREDENTIALS = 4;
    /** The answer's tags, in the order of a brand's settings in the data file. */
    private static final String[] BRAND_TAGS = {"registrarIp", "ip", "vpn", "keep", "rereg",
            "rtrp", "sprt", "size", "newkey", "oldkey", "en_pref", "prefix"};

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port, Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "stubs/provisioning.txt")));
        System.out.println("Provisioning server on http://127.0.0.1:" + port + "/");
    }

    /** Starts the server on the port (0 for a free one) with the data file's lines. */
    public static HttpServer start(int port, List<String> data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = answer(data, decode(form)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    static String answer(List<String> data, Map<String, String> form) {
        String brandpin = form.get(row(data, "key").get(0)[1]);
        String[] brand = row(data, "brand", brandpin).orElse(null);
        if (brand == null) {
            return "<opxml><status>" + STATUS_WRONG_BRANDPIN + "</status></opxml>";
        }
        if (!brand[2].equals("yes")) {
            return "<opxml><status>" + STATUS_INACTIVE + "</status></opxml>";
        }
        String[] user = row(data, "user", brandpin, form.get("username")).orElse(null);
        if (user == null || !user[3].equals(form.get("password"))) {
            return "<opxml><status>" + STATUS_WRONG_CREDENTIALS + "</status></opxml>";
        }
        StringBuilder xml = new StringBuilder("<opxml><status>" + STATUS_OK + "</status>");
        xml.append("<balance>").append(user[4]).append("</balance>");
        for (int i = 0; i < BRAND_TAGS.length; i++) {
            xml.append('<').append(BRAND_TAGS[i]).append('>').append(brand[3 + i])
                    .append("</").append(BRAND_TAGS[i]).append('>');
        }
        return xml.append("</opxml>").toString();
    }

    /** The data rows of that kind, each split into its fields. */
    private static List<String[]> row(List<String> data, String kind) {
        return data.stream().map(String::trim).filter(line -> line.startsWith(kind + " "))
                .map(line -> line.split("\\s+")).toList();
    }

    /** The first data row of that kind whose next fields are those values. */
    private static Optional<String[]> row(List<String> data, String kind, String... values) {
        return row(data, kind).stream()
                .filter(fields -> Arrays.asList(fields).subList(1, 1 + values.length)
                        .equals(Arrays.asList(values)))
                .findFirst();
    }

    private static Map<String, String> decode(String form) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            String[] parts = pair.split("=", 2);
            fields.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }
}
