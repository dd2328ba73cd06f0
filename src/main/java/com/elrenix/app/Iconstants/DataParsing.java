/*
 * Sends an account's login and the device details to a provisioning link as a URL-encoded POST
 * form, then turns the XML reply into static fields. setOPXMLData builds the form with field,
 * sends it, parses the reply into a DOM and copies each known element's text, through text, into
 * the matching field before it returns the reply's status. Other code reads these fields
 * afterwards, so they only mean something once a call has returned. Every failure, from connecting
 * through parsing, becomes STATUS_NO_NETWORK.
 */
package com.elrenix.app.Iconstants;

import com.elrenix.app.ui.Splash;
import com.elrenix.app.utils.Log;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Asks the provisioning server for an account's SIP settings and keeps its answer.
 */
public class DataParsing {
    /** The status returned when the provisioning server can't be reached. */
    public static final int STATUS_NO_NETWORK = 3;
    /**
     * Applies separately to the connect and to each read of the reply, so a silent server fails
     * the call after 15 seconds at either step.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Each field holds the trimmed text of the first element with its own name in the last parsed
     * reply, or empty when the reply had no such element; a failed call leaves all of them as they
     * were.
     */
    public static String balance = "";
    public static String registrarIp = "";
    /** The VPN bridge. */
    public static String ip = "";
    public static String vpn = "";
    public static String keep = "";
    public static String rereg = "";
    public static String rtrp = "";
    public static String sprt = "";
    /** The ptime. */
    public static String size = "";
    public static String newkey = "";
    public static String oldkey = "";
    public static String en_pref = "";
    public static String prefix = "";

    /**
     * Posts the account and the device details that Splash gathered to the link, each under
     * the key name that Splash holds for it, and reads the server's XML answer.
     *
     * @return the answer's status, or {@link #STATUS_NO_NETWORK} when there is no answer
     */
    public static int setOPXMLData(String link, String brandpin, String username, String password) {
        String form = field(Splash.brand_key, brandpin) + "&" + field("username", username)
                + "&" + field("password", password) + "&" + field(Splash.country_key, Splash.country)
                + "&" + field(Splash.isp_key, Splash.isp) + "&" + field(Splash.imei_key, Splash.imei)
                + "&" + field(Splash.versionNum_key, Splash.versionNum);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // With output turned on, HttpURLConnection sends a POST that carries the form as its
            // body.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            Document answer;
            // getInputStream throws for an HTTP error status such as 404 or 500, which lands in
            // the catch below.
            try (InputStream in = connection.getInputStream()) {
                answer = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            }
            // Status is parsed before any field is written, so a reply with a missing or
            // non-numeric status throws here, changes no field and returns STATUS_NO_NETWORK.
            int status = Integer.parseInt(text(answer, "status"));
            balance = text(answer, "balance");
            registrarIp = text(answer, "registrarIp");
            ip = text(answer, "ip");
            vpn = text(answer, "vpn");
            keep = text(answer, "keep");
            rereg = text(answer, "rereg");
            rtrp = text(answer, "rtrp");
            sprt = text(answer, "sprt");
            size = text(answer, "size");
            newkey = text(answer, "newkey");
            oldkey = text(answer, "oldkey");
            en_pref = text(answer, "en_pref");
            prefix = text(answer, "prefix");
            return status;
        } catch (Exception e) {
            Log.e("DataParsing", "No answer from the provisioning server: " + e);
            return STATUS_NO_NETWORK;
        }
    }

    /**
     * A null value is sent as empty, and key and value are both encoded, so field("user name",
     * "a&b") gives "user+name=a%26b" and can't break the form apart.
     */
    private static String field(String key, String value) {
        return URLEncoder.encode(key, StandardCharsets.UTF_8) + "="
                + URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    private static String text(Document document, String tag) {
        NodeList nodes = document.getElementsByTagName(tag);
        // The first match anywhere in the tree, in document order, wins; comment nodes add nothing
        // to getTextContent, so an element that holds only a comment reads as empty.
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }
}
