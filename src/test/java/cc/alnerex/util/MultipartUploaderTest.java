package cc.alnerex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class MultipartUploaderTest {
    private final HttpServer server;
    private volatile String contentType;
    private volatile byte[] body;
    private volatile int status = 200;

    public MultipartUploaderTest() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feedback/uploadFeedback", exchange -> {
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(bytes);
            }
            body = bytes.toByteArray();
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private MultipartUploader upload(File file) throws Exception {
        URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/feedback/uploadFeedback");
        MultipartUploader uploader = new MultipartUploader(url, file.length(), null);
        uploader.addField("uid", "42");
        uploader.addFile("log", file);
        return uploader;
    }

    @Test
    public void sendsFieldsAndTheFileUnchanged() throws Exception {
        File file = File.createTempFile("app", ".zip");
        Files.write(file.toPath(), new byte[] {'P', 'K', 0, 1, 2});
        upload(file).finish();

        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String[] parts = text.split("\r\n--" + boundary);
        assertTrue(parts[0].endsWith("name=\"uid\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n42"));
        assertTrue(parts[1].contains("name=\"log\"; filename=\"" + file.getName() + "\""));
        // the part ends with the file's last byte: nothing is added before the closing delimiter
        assertTrue(parts[1].endsWith("\r\n\r\nPK\0\1\2"));
        assertEquals("--\r\n", parts[2]);
    }

    @Test
    public void aStatusOtherThan200IsAnError() throws Exception {
        status = 500;
        File file = File.createTempFile("app", ".zip");
        try {
            upload(file).finish();
            fail();
        } catch (StatusException e) {
            assertEquals(500, e.getStatusCode());
        }
    }
}
