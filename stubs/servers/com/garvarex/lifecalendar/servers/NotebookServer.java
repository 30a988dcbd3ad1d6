// Stands in for the notebook server that LifeNotebook's formatted notebook posts to (address: setting
// notebook_server_url, http://localhost:18081/notebook), which can't be reached here. Reads the Java-serialized list
// the app writes (name, type, selection, the notes, the week colours) and answers a PDF, made with Apache PDFBox,
// holding the title and the notes in order of location.
package com.garvarex.lifecalendar.servers;

import com.garvarex.lifecalendar.data.NoteData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class NotebookServer implements HttpHandler {
    private static final float MARGIN = 50, WIDTH = PDRectangle.A4.getWidth() - 2 * MARGIN;

    /** Serves POST /notebook on localhost:port; stop it with stop(0). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/notebook", new NotebookServer());
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        int status = 200;
        try {
            List<?> request = (List<?>) new ObjectInputStream(exchange.getRequestBody()).readObject();
            @SuppressWarnings("unchecked")
            List<NoteData> notes = new ArrayList<>((List<NoteData>) request.get(3));
            body = makePdf((String) request.get(0), notes);
            exchange.getResponseHeaders().set("Content-Type", "application/pdf");
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes("UTF-8");
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] makePdf(String title, List<NoteData> notes) throws IOException {
        notes.sort(Comparator.comparingInt(note -> note.location));
        try (PDDocument document = new PDDocument()) {
            Writer writer = new Writer(document);
            writer.line(title, PDType1Font.HELVETICA_BOLD, 20);
            writer.line("", PDType1Font.HELVETICA, 12);
            for (NoteData note : notes) {
                if (note.name.isEmpty() && note.content.isEmpty()) continue;
                writer.line(note.name.isEmpty() ? "Week " + note.location : note.name, PDType1Font.HELVETICA_BOLD, 14);
                for (String paragraph : note.content.split("\n")) {
                    writer.paragraph(paragraph, PDType1Font.HELVETICA, 12);
                }
                writer.line("", PDType1Font.HELVETICA, 12);
            }
            writer.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    /** Writes lines top to bottom, wrapping at the margin and starting a new page when one is full. */
    private static class Writer {
        final PDDocument document;
        PDPageContentStream stream;
        float y;

        Writer(PDDocument document) {
            this.document = document;
        }

        void paragraph(String text, PDFont font, float size) throws IOException {
            String line = "";
            for (String word : text.split(" ")) {
                String next = line.isEmpty() ? word : line + " " + word;
                if (!line.isEmpty() && font.getStringWidth(next) / 1000 * size > WIDTH) {
                    line(line, font, size);
                    next = word;
                }
                line = next;
            }
            line(line, font, size);
        }

        void line(String text, PDFont font, float size) throws IOException {
            if (stream == null || y - size * 1.4f < MARGIN) {
                close();
                PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                stream = new PDPageContentStream(document, page);
                y = page.getMediaBox().getHeight() - MARGIN;
            }
            y -= size * 1.4f;
            stream.beginText();
            stream.setFont(font, size);
            stream.newLineAtOffset(MARGIN, y);
            stream.showText(text);
            stream.endText();
        }

        void close() throws IOException {
            if (stream != null) stream.close();
        }
    }
}
