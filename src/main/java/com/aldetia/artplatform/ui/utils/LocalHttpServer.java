package com.aldetia.artplatform.ui.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Serves one local file at http://127.0.0.1:<port>/ (any path) so a web page can play the video
 * just recorded. GET and HEAD, with byte ranges for seeking.
 */
public class LocalHttpServer {

    private static final String TAG = "LocalHttpServer";

    private final int port;
    private final String filePath;
    private volatile ServerSocket serverSocket;
    private Thread acceptThread;

    public LocalHttpServer(int port, String filePath) {
        this.port = port;
        this.filePath = filePath;
    }

    public void start() throws IOException {
        if (serverSocket != null) {
            return;
        }
        ServerSocket socket = new ServerSocket();
        try {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        serverSocket = socket;
        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop(socket);
            }
        }, "LocalHttpServer-" + port);
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public void stop() {
        ServerSocket socket = serverSocket;
        serverSocket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        if (acceptThread != null) {
            acceptThread.interrupt();
            acceptThread = null;
        }
    }

    private void acceptLoop(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handle(client);
                    }
                }, "LocalHttpServer-client");
                worker.setDaemon(true);
                worker.start();
            } catch (SocketException e) {
                return;
            } catch (IOException e) {
                Log.w(TAG, "accept failed", e);
            }
        }
    }

    private void handle(Socket client) {
        try {
            client.setSoTimeout(30000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = reader.readLine();
            if (requestLine == null) {
                return;
            }
            String[] parts = requestLine.split(" ");
            String method = parts[0].toUpperCase(Locale.ROOT);
            String range = null;
            String line;
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Range")) {
                    range = line.substring(colon + 1).trim();
                }
            }
            OutputStream out = client.getOutputStream();
            File file = filePath == null ? null : new File(filePath);
            if (method.equals("OPTIONS")) {
                writeHead(out, "204 No Content", null, 0, null);
            } else if (!method.equals("GET") && !method.equals("HEAD")) {
                writeHead(out, "405 Method Not Allowed", "text/plain", 0, null);
            } else if (file == null || !file.isFile()) {
                byte[] body = "Not Found".getBytes(StandardCharsets.UTF_8);
                writeHead(out, "404 Not Found", "text/plain", body.length, null);
                if (method.equals("GET")) {
                    out.write(body);
                }
            } else {
                serveFile(out, file, range, method.equals("HEAD"));
            }
            out.flush();
        } catch (IOException e) {
            Log.d(TAG, "client closed: " + e.getMessage());
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void serveFile(OutputStream out, File file, String range, boolean headOnly) throws IOException {
        long length = file.length();
        long start = 0;
        long end = length - 1;
        boolean partial = false;
        if (range != null && range.startsWith("bytes=")) {
            String spec = range.substring("bytes=".length()).split(",")[0].trim();
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    long suffix = Long.parseLong(spec.substring(1));
                    start = Math.max(length - suffix, 0);
                } else if (dash > 0) {
                    start = Long.parseLong(spec.substring(0, dash));
                    if (dash < spec.length() - 1) {
                        end = Math.min(Long.parseLong(spec.substring(dash + 1)), length - 1);
                    }
                }
                partial = true;
            } catch (NumberFormatException e) {
                partial = false;
                start = 0;
                end = length - 1;
            }
            if (partial && (start >= length || start > end)) {
                writeHead(out, "416 Range Not Satisfiable", null, 0, "Content-Range: bytes */" + length + "\r\n");
                return;
            }
        }
        long count = end - start + 1;
        String extra = partial ? "Content-Range: bytes " + start + "-" + end + "/" + length + "\r\n" : null;
        writeHead(out, partial ? "206 Partial Content" : "200 OK", contentType(file.getName()), count, extra);
        if (headOnly || count <= 0) {
            return;
        }
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            raf.seek(start);
            byte[] buffer = new byte[64 * 1024];
            long left = count;
            while (left > 0) {
                int read = raf.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (read < 0) {
                    break;
                }
                out.write(buffer, 0, read);
                left -= read;
            }
        } finally {
            raf.close();
        }
    }

    private static void writeHead(OutputStream out, String status, String contentType, long length, String extra) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(status).append("\r\n");
        if (contentType != null) {
            head.append("Content-Type: ").append(contentType).append("\r\n");
        }
        head.append("Content-Length: ").append(length).append("\r\n");
        head.append("Accept-Ranges: bytes\r\n");
        head.append("Access-Control-Allow-Origin: *\r\n");
        head.append("Access-Control-Allow-Headers: Range\r\n");
        head.append("Connection: close\r\n");
        if (extra != null) {
            head.append(extra);
        }
        head.append("\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".mp4") || lower.endsWith(".m4v")) {
            return "video/mp4";
        } else if (lower.endsWith(".mov")) {
            return "video/quicktime";
        } else if (lower.endsWith(".webm")) {
            return "video/webm";
        } else if (lower.endsWith(".3gp")) {
            return "video/3gpp";
        } else if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".png")) {
            return "image/png";
        }
        return "application/octet-stream";
    }
}
