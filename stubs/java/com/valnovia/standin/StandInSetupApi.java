// Stand-in for the speaker's setup web API (soft AP): /api/setData and /api/getRows on 127.0.0.1, also answering requests carried over GATT.
package com.valnovia.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Served over a plain ServerSocket: com.sun.net.httpserver answers 400 to the unencoded braces
 * the app sends in its queries.
 */
public class StandInSetupApi {

    /** One network the speaker lists; encryption is "none", "wep" or "wpa_psk". */
    public static class Network {
        final String ssid, bssid, encryption;
        final int signal, frequency;

        public Network(String ssid, String bssid, String encryption, int signal, int frequency) {
            this.ssid = ssid;
            this.bssid = bssid;
            this.encryption = encryption;
            this.signal = signal;
            this.frequency = frequency;
        }
    }

    private final int port;
    private final Network[] networks;
    private boolean scanned;
    private JSONObject profile;
    private ServerSocket server;

    /** Serves on 127.0.0.1:port once started; the app calls port 80. */
    public StandInSetupApi(int port, Network... networks) {
        this.port = port;
        this.networks = networks;
    }

    public void start() throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::serve, "StandInSetupApi");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() throws IOException {
        server.close();
    }

    /** The JSON value of the last network:setNetworkProfile request, null before one. */
    public synchronized JSONObject getProfile() {
        return profile;
    }

    /** Answers one request, e.g. "/api/getRows?path=network:scan_results&..."; null if unknown. */
    public synchronized String handle(String pathAndQuery) {
        try {
            if (pathAndQuery.startsWith("/api/setData?path=network:scan&")) {
                scanned = true;
            } else if (pathAndQuery.startsWith("/api/getRows?path=network:scan_results&")) {
                JSONArray rows = new JSONArray();
                for (int i = 0; scanned && i < networks.length; i++) {
                    Network n = networks[i];
                    JSONObject result = new JSONObject().put("ssid", n.ssid).put("bssid", n.bssid)
                            .put("encryption", n.encryption).put("signal", n.signal).put("frequency", n.frequency);
                    rows.put(new JSONArray().put(new JSONObject().put("title", n.ssid))
                            .put(new JSONObject().put("networkScanResult", result)));
                }
                return new JSONObject().put("rowsCount", rows.length()).put("rows", rows).toString();
            } else if (pathAndQuery.startsWith("/api/setData?path=network:setNetworkProfile&")) {
                // Everything after value= is the JSON, so '&' inside it is kept; '+' stays '+'
                String value = pathAndQuery.substring(pathAndQuery.indexOf("&value=") + 7);
                JSONObject json = new JSONObject(URLDecoder.decode(value.replace("+", "%2B"), "UTF-8"));
                JSONObject wireless = json.getJSONObject("networkProfile").getJSONObject("wireless");
                // a WPA-PSK passphrase has 8 to 63 characters
                int length = wireless.getString("key").length();
                if ("wpa_psk".equals(wireless.getString("encryption")) && (length < 8 || length > 63))
                    return "{\"error\":\"network:setNetworkProfile refused\"}";
                profile = json;
            } else {
                return null;
            }
            return "{}";
        } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
            return "{\"error\":" + JSONObject.quote(e.toString()) + "}";
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                String requestLine = in.readLine();
                for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                    // headers are not used
                }
                String body = requestLine == null ? null : handle(requestLine.split(" ")[1]);
                byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 " + (body == null ? "404 Not Found" : "200 OK") + "\r\nContent-Type: application/json\r\nContent-Length: "
                        + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(bytes);
            } catch (IOException | RuntimeException e) {
                // next connection, or the server was stopped
            }
        }
    }
}
