// Stand-in for the device's node.js worker daemon, as far as LoaderPathCollectionWorker calls it:
// a POST of {"workerPath": "<dir>"} to /shared/nodejs/loader on 127.0.0.1 takes the directory to
// load node workers from. A workerPath that is not a directory on this machine is refused with 400
// and the reason; a taken one is answered with {"workerPath": "<the path taken>"}.
//   java ... com.f5.nodejs.LoaderServer --port=8105
package com.f5.nodejs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class LoaderServer {

    public static void main(String[] args) throws Exception {
        int port = 8105;
        for (String arg : args) {
            if (!arg.startsWith("--port=")) {
                throw new IllegalArgumentException("Usage: LoaderServer [--port=8105]");
            }
            port = Integer.parseInt(arg.substring("--port=".length()));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/shared/nodejs/loader", LoaderServer::load);
        server.start();
        System.out.println("Node worker daemon stand-in on 127.0.0.1:" + port);
    }

    private static void load(HttpExchange exchange) throws IOException {
        JsonObject reply = new JsonObject();
        int status = 200;
        try {
            if (!exchange.getRequestMethod().equals("POST")) {
                status = 405;
                reply.addProperty("message", exchange.getRequestMethod() + " not supported");
            } else {
                JsonObject body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(),
                        StandardCharsets.UTF_8)).getAsJsonObject();
                String path = body.has("workerPath") && !body.get("workerPath").isJsonNull()
                        ? body.get("workerPath").getAsString() : null;
                if (path == null || !Files.isDirectory(Paths.get(path))) {
                    status = 400;
                    reply.addProperty("message", "workerPath " + path + " is not a directory on this machine");
                } else {
                    reply.addProperty("workerPath", path);
                    System.out.println("Loading node workers from " + path);
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            reply.addProperty("message", "Bad request body: " + e.getMessage());
        }
        if (status != 200) {
            reply.addProperty("code", status);
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
