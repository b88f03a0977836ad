/*
 * Streams a multipart/form-data POST over HttpURLConnection and reports upload progress to an
 * UploadCallback. The constructor opens the connection and its output stream at once. addField and
 * addFile each write one part. finish writes the closing boundary, reads the response, and must be
 * called once, last. Part headers go through a UTF-8 PrintWriter while file bytes go straight to
 * the underlying stream, so the writer is flushed around each file to keep the two in order.
 */
package cc.alnerex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultipartUploader {

    private static final Logger logger = LoggerFactory.getLogger(MultipartUploader.class);

    /**
     * Built from the current time in milliseconds; it separates the parts and must not appear
     * inside any part's content.
     */
    private final String boundary;
    private HttpURLConnection connection;
    private OutputStream outputStream;
    private PrintWriter writer;

    UploadCallback listener;
    private long contentLength;
    /**
     * Counts file bytes across every addFile call, so contentLength must be the total for the
     * whole upload, not for one file.
     */
    private long bytesWritten;

    public MultipartUploader(URL url, long contentLength, UploadCallback listener) throws IOException {
        this.contentLength = contentLength;
        this.bytesWritten = 0;
        this.listener = listener;
        boundary = "---" + System.currentTimeMillis() + "---";
        connection = (HttpURLConnection) url.openConnection();
        // Chunked mode sends the body in 256 KiB chunks instead of buffering it to compute
        // Content-Length.
        connection.setChunkedStreamingMode(256 * 1024);

        connection.setReadTimeout(120000);
        connection.setConnectTimeout(120000);

        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);

        connection.setRequestMethod("POST");
        connection.setRequestProperty("HOST", "api.service.example");
        connection.setRequestProperty("Charset", "UTF-8");
        connection.setRequestProperty("User-Agent", "Client Android");
        connection.setRequestProperty("connection", "keep-alive");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        // Getting the output stream connects and commits the request headers, so no request
        // property can be changed after this.
        outputStream = connection.getOutputStream();
        writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"), true);
    }

    /**
     * Reports a whole percentage only when progress lands within 0.01 of one. Example: 250 of 1000
     * is 25.0 and reports 25, while 255 gives 25.5 and is skipped. A zero totalSize gives NaN or
     * Infinity, which never passes the check. Exceptions thrown by the listener are swallowed.
     */
    public static void notifyProgress(UploadCallback listener, long totalSize, long progressSize) {
        float progress = progressSize * 1.0f / totalSize * 100.0f;
        if (listener != null) {
            int percentage = (int) progress;
            float fraction = progress - 1.0f * percentage;
            try {
                if (Math.abs(fraction) < 0.01f) {
                    listener.onProgress(percentage);
                }
            } catch (Exception e) {
            }
        }
    }

    public List<String> finish() throws IOException {
        List<String> response = new ArrayList<String>();

        // The closing delimiter is the boundary with a trailing "--"; the last part already ends
        // with its CRLF.
        writer.append("--" + boundary + "--").append("\r\n");
        // Closing the writer also closes the output stream, which completes the request body
        // before the status is read.
        writer.close();

        // checks server's status code first
        int status = connection.getResponseCode();
        if (status == HttpURLConnection.HTTP_OK) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                response.add(line);
            }
            reader.close();
            connection.disconnect();
        } else {
            // Any status other than 200 is raised as a StatusException carrying the code, and the
            // listener is not told.
            throw new StatusException("server returned failed status", status);
        }

        if (listener != null) {
            // A null result is the callback's success signal.
            listener.onResult(null);
        }

        return response;
    }

    public void addFile(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        writer.append("--" + boundary).append("\r\n");
        writer.append(
                "Content-Disposition: form-data; name=\"" + fieldName
                        + "\"; filename=\"" + fileName + "\"")
                .append("\r\n");
        writer.append(
                "Content-Type: "
                        + URLConnection.guessContentTypeFromName(fileName))
                .append("\r\n");
        writer.append("Content-Transfer-Encoding: binary").append("\r\n");
        writer.append("\r\n");
        // PrintWriter auto-flush applies only to println, printf and format, so this explicit
        // flush is what puts the part headers ahead of the raw file bytes.
        writer.flush();

        FileInputStream inputStream = new FileInputStream(uploadFile);
        byte[] buffer = new byte[4096];
        int bytesRead = -1;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
            bytesWritten += bytesRead;
            // notify data progress
            notifyProgress(listener, contentLength, bytesWritten);
        }
        outputStream.flush();
        inputStream.close();

        // This CRLF ends the file content so the next boundary starts on its own line.
        writer.append("\r\n");
        writer.flush();
    }

    public void addField(String name, String value) {
        // param data
        writer.append("--" + boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"")
                .append("\r\n");
        writer.append("Content-Type: text/plain; charset=UTF-8").append(
                "\r\n");
        writer.append("\r\n");
        // The value is written as-is between the blank line and the CRLF.
        writer.append(value).append("\r\n");
        writer.flush();
    }
}
