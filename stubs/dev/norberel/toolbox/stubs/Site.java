/*
 * Serves two loopback hosts with one handler that routes by path. The root gets an HTML page whose
 * DW_UPDATE script block carries site.version and the |-separated site.notes as li items. /app.apk
 * gets a zip, /books/<name>.pdf a generated one-page PDF for listed names only, /images/... a
 * coloured PNG, and anything else a 404.
 */
package dev.norberel.toolbox.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stands in for the app's web site, https://toolbox.example and https://site.example: the update page
 * with the DW_UPDATE block that VerParse reads (version and notes from world.properties), app.apk,
 * books/<experiment>.pdf and books/schedule.pdf (small one-page PDFs), and images/... (placeholder PNGs).
 */
public final class Site {
    private static final List<String> BOOKS = Arrays.asList("wheatstone", "youngs", "thermal", "millikan", "galvanometer",
            "photoresistor", "rlc", "em", "dynamics", "string", "inertia", "sound", "grating", "magnetic", "labview", "schedule");

    private Site() {}

    static void start() {
        World.serve("toolbox.example", Site::handle);
        World.serve("site.example", Site::handle);
    }

    private static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        Matcher book = Pattern.compile("^/books/([a-z]+)\\.pdf$").matcher(path);
        if (path.equals("/")) {
            World.send(x, 200, "text/html; charset=utf-8", updatePage().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/app.apk")) {
            World.send(x, 200, "application/vnd.android.package-archive", apk("哈威工具箱 " + World.setting("site.version")));
        } else if (book.find() && BOOKS.contains(book.group(1))) {
            String id = book.group(1);
            World.send(x, 200, "application/pdf", pdf(id.equals("schedule") ? "Lab schedule" : "Textbook: " + id));
        } else if (path.startsWith("/images/") && path.length() > 8) {
            World.send(x, 200, "image/png", png(path));
        } else {
            World.send(x, 404, "text/plain; charset=utf-8", "没有这个页面".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The web version's home page, with the update block in the form VerParse reads. */
    private static String updatePage() {
        String ver = World.setting("site.version");
        StringBuilder notes = new StringBuilder();
        for (String n : World.setting("site.notes").split("\\|")) {
            notes.append(notes.length() == 0 ? "" : " + ").append("'<li>").append(n).append("</li>'");
        }
        return "<!doctype html>\n<html><head><meta charset=\"utf-8\"><title>哈威工具箱</title>\n<script>\n"
                + "var DW_UPDATE = {\n  ver: '" + ver + "',\n  body: " + notes + "\n};\n</script></head>\n"
                + "<body><h1>哈威工具箱 " + ver + "</h1><p><a href=\"app.apk\">下载安装包</a></p></body></html>\n";
    }

    /** A small zip (an APK is one) holding a text file. */
    static byte[] apk(String text) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            // The zip holds one text entry and no manifest or classes, so unlike a real APK it
            // cannot be installed.
            z.putNextEntry(new ZipEntry("stand-in.txt"));
            z.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return b.toByteArray();
    }

    /** A one-page PDF with a title and ruled lines (over 1 KB, which Pdf asks of a download). */
    private static byte[] pdf(String title) {
        StringBuilder c = new StringBuilder("BT /F1 20 Tf 72 770 Td (" + title + " - stand-in) Tj ET\n");
        for (int y = 740; y >= 80; y -= 20) c.append("72 ").append(y).append(" m 523 ").append(y).append(" l S\n");
        String[] objs = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Length " + c.length() + " >>\nstream\n" + c + "endstream",
        };
        StringBuilder p = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objs.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objs.length; i++) {
            xref.append(String.format("%010d 00000 n \n", p.length()));
            p.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int at = p.length();
        p.append(xref).append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(at).append("\n%%EOF\n");
        return p.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** A 400x300 placeholder: one colour from the name, with a darker band. */
    private static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        int rgb = 0x808080 | (name.hashCode() & 0x7F7F7F);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 400; x++) img.setRGB(x, y, y >= 120 && y < 180 ? (rgb >> 1) & 0x7F7F7F : rgb);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }
}
