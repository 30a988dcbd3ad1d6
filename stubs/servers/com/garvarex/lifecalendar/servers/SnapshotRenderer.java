// Stands in for the snapshot renderer that LifeSnapshot posts to (address: setting snapshot_server_url,
// http://localhost:18082/snapshot), which can't be reached here. Reads the Java-serialized list the app writes (title,
// type, colour codes) and answers a PNG drawn with BufferedImage and ImageIO: one cell per year (type 0, 10 a row), per
// week of one year (type 1) or per week of all 90 years (type 2, 53 a row), each filled with the colour its code stands
// for in the app (1 green ... 10 pink; any other code light grey).
package com.garvarex.lifecalendar.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

import javax.imageio.ImageIO;

public class SnapshotRenderer implements HttpHandler {
    public static final int CELL = 20, GAP = 4;
    static final int[] COLORS = {0xE0E0E0, 0x4CAF50, 0x2196F3, 0xE53950, 0x9C27B0, 0xE0E0E0,
            0x9E9E9E, 0xFFD600, 0xFF9800, 0x212121, 0xF06292};

    /** Serves POST /snapshot on localhost:port; stop it with stop(0). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/snapshot", new SnapshotRenderer());
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        int status = 200;
        try {
            List<?> request = (List<?>) new ObjectInputStream(exchange.getRequestBody()).readObject();
            body = render((Integer) request.get(1), (int[]) request.get(2));
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes("UTF-8");
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] render(int type, int[] codes) throws IOException {
        int columns = type == 0 ? 10 : 53;
        int rows = (codes.length + columns - 1) / columns;
        BufferedImage image = new BufferedImage(GAP + columns * (CELL + GAP), GAP + rows * (CELL + GAP), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < codes.length; i++) {
            int code = codes[i];
            graphics.setColor(new Color(code > 0 && code < COLORS.length ? COLORS[code] : COLORS[0]));
            graphics.fillRect(GAP + (i % columns) * (CELL + GAP), GAP + (i / columns) * (CELL + GAP), CELL, CELL);
        }
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
