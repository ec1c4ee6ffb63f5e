/*
 * Stand-in for the Qummute web service: registerdevice files the form's device under the session
 * cookie and answers with XML of it, or 401 without a session.
 */
package com.peldaria.qummute.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.*;

import java.io.IOException;
import java.net.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class QummuteWebService {

    public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();

    private final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);

    public QummuteWebService() throws IOException {
        server.createContext("/member/v2/registerdevice", this::registerDevice);
        server.start();
    }

    public String getAddress() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void registerDevice(HttpExchange exchange) throws IOException {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        StringBuilder xml = new StringBuilder("<device");
        int status = 401;

        if (cookie != null && cookie.startsWith("session=")) {
            Map<String, String> device = new HashMap<>();
            for (String field : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                String[] pair = field.split("=", 2);
                device.put(URLDecoder.decode(pair[0], UTF_8), URLDecoder.decode(pair[1], UTF_8));
                xml.append(' ').append(field.replace("=", "=\"")).append('"');
            }
            devices.put(cookie.substring(8), device);
            status = 200;
        }
        byte[] answer = xml.append("/>").toString().getBytes(UTF_8);
        exchange.sendResponseHeaders(status, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

}
