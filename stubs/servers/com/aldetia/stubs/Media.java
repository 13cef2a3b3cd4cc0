// Part of the replacement servers (no product code): makes the small media files the replacements
// serve - generated head photos for the accounts, question pictures and silent MP3 clips for the
// paper archive, one-page PDF documents for the PDF steps - so the seed needs no binary files.
package com.aldetia.stubs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

public final class Media {
    private Media() {
    }

    static {
        System.setProperty("java.awt.headless", "true");
    }

    /** A portrait picture that differs clearly from one seed to another (used as a face photo). */
    public static byte[] portrait(long seed, String format) {
        Random random = new Random(seed * 7919L + 17);
        BufferedImage image = new BufferedImage(360, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(random.nextInt(200) + 30, random.nextInt(200) + 30, random.nextInt(200) + 30));
        g.fillRect(0, 0, 360, 480);
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
            int x = random.nextInt(300);
            int y = random.nextInt(420);
            g.fillRect(x, y, 40 + random.nextInt(120), 40 + random.nextInt(120));
        }
        g.setColor(new Color(230, 190, 160));
        g.fillOval(90, 90, 180, 230);
        g.setColor(Color.BLACK);
        int eye = 20 + random.nextInt(20);
        g.fillOval(130, 170, eye, eye);
        g.fillOval(210, 170, eye, eye);
        g.setStroke(new BasicStroke(6));
        g.drawArc(140, 230 + random.nextInt(20), 80, 30 + random.nextInt(30), 200, 140);
        g.dispose();
        return encode(image, format);
    }

    /** A picture with a line of text on a coloured ground. */
    public static byte[] picture(String text, int width, int height, long seed, String format) {
        Random random = new Random(seed);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(random.nextInt(156) + 100, random.nextInt(156) + 100, random.nextInt(156) + 100));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.DARK_GRAY);
        g.setStroke(new BasicStroke(4));
        g.drawRect(8, 8, width - 16, height - 16);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(12, height / 8)));
        g.drawString(text == null ? "" : text, 20, height / 2);
        g.dispose();
        return encode(image, format);
    }

    /**
     * A silent MPEG-1 Layer III stream (128 kbit/s, 44.1 kHz): frames whose side information is all
     * zero decode as silence.
     */
    public static byte[] silentMp3(double seconds) {
        int frames = Math.max(1, (int) Math.round(seconds * 44100 / 1152.0));
        int frameSize = 417;
        byte[] out = new byte[frames * frameSize];
        for (int i = 0; i < frames; i++) {
            int p = i * frameSize;
            out[p] = (byte) 0xFF;
            out[p + 1] = (byte) 0xFB;
            out[p + 2] = (byte) 0x90;
            out[p + 3] = (byte) 0x64;
        }
        return out;
    }

    /** A one-page PDF (A4) showing the given text (ASCII; other characters become '?'). */
    public static byte[] pdf(String text) {
        String safe = text.replaceAll("[^ -~]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String content = "BT /F1 24 Tf 72 760 Td (" + safe + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream"};
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = out.length();
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            out.append(String.format("%010d 00000 n \n", offset));
        }
        out.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    }

    static byte[] encode(BufferedImage image, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, format == null ? "png" : format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
