package server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the game server, which is not rebuilt here: an HTTP server on 127.0.0.1 port 80 over a folder.
 * GameVersion?channel=C answers the address on this server of the folder's file C.txt (channel C's version list);
 * any other path answers the folder's file, 404 where there is none.
 * On its own: java stubs/server/GameServer.java FOLDER
 */
public class GameServer {

    public static HttpServer start(File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            File file = new File(folder, uri.getPath());
            int code = 200;
            byte[] body;
            if (uri.getPath().equals("/GirlXLogin/GameVersion")) {
                String channel = uri.getQuery().replaceAll(".*channel=([^&]*).*", "$1");
                String host = exchange.getRequestHeaders().getFirst("Host");
                body = ("http://" + host + "/" + channel + ".txt").getBytes(StandardCharsets.UTF_8);
            } else if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            } else {
                code = 404;
                body = ("no " + uri.getPath()).getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(new File(args[0]));
        System.out.println("serving " + args[0] + " on http://127.0.0.1:80");
    }
}
