package dev.norberel.toolbox.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the two outside web sites that the app opens in WebPage: https://haxiaogong.online
 * (哈小工, whose page links its APK) and http://2ketang.hitwh.edu.cn (the behaviour score site): a plain page each.
 */
public final class OuterSites {
    private OuterSites() {}

    static void start() {
        World.serve("haxiaogong.online", x -> {
            String path = x.getRequestURI().getPath();
            if (path.equals("/")) page(x, "哈小工", "<p>校园生活小助手。</p><p><a href=\"/download/haxiaogong.apk\">下载哈小工 App</a></p>");
            else if (path.equals("/download/haxiaogong.apk")) {
                World.send(x, 200, "application/vnd.android.package-archive", Site.apk("哈小工"));
            } else page(x, null, null);
        });
        World.serve("2ketang.hitwh.edu.cn", x -> {
            if (x.getRequestURI().getPath().equals("/")) page(x, "日常行为分", "<p>学号和密码登录后查看日常行为分。</p>");
            else page(x, null, null);
        });
    }

    /** A plain HTML page, or 404 without a title. */
    private static void page(HttpExchange x, String title, String body) throws IOException {
        String html = title == null ? "<!doctype html><title>404</title><p>没有这个页面</p>"
                : "<!doctype html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n<body><h1>"
                + title + "</h1>" + body + "</body></html>\n";
        World.send(x, title == null ? 404 : 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
