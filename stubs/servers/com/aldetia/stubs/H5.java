// Replaces the H5 site the app's web containers open (URLUtils.*_SY pages under /h5/ on the backend):
// small pages built from the backend state - my info, orders and results of the user named by the
// uid query parameter (Base64), a registration form that creates an account and hands the login to
// the app through the JS bridge (android.toNext), and a plain page with a back button for the rest.
package com.aldetia.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

final class H5 {
    private H5() {
    }

    static void page(HttpExchange ex, String path, BackendState state) throws IOException {
        String name = path.substring("/h5/".length());
        Map<String, String> q = Backend.query(ex.getRequestURI().getRawQuery());
        String uid = b64(q.get("uid"));
        StringBuilder body = new StringBuilder();
        switch (name) {
            case "regist":
                if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                    Map<String, String> form = Backend.query(new String(Wire.readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
                    String error = state.register(form.get("name"), form.get("idCardNo"), form.get("mobile"), form.get("password"));
                    if (error == null) {
                        JsonObject next = new JsonObject();
                        next.addProperty("idCardNo", form.get("idCardNo"));
                        next.addProperty("pwd", Wire.md5(form.getOrDefault("password", "")));
                        body.append("<p id=\"done\">注册成功</p><script>if(window.android){android.toNext(")
                                .append(quote(next.toString())).append(");}</script>");
                    } else {
                        body.append("<p id=\"error\">").append(esc(error)).append("</p>");
                    }
                } else {
                    body.append("<form method=\"post\" action=\"/h5/regist\">")
                            .append("<input name=\"name\" placeholder=\"姓名\"/><input name=\"idCardNo\" placeholder=\"证件号\"/>")
                            .append("<input name=\"mobile\" placeholder=\"手机号\"/><input name=\"password\" type=\"password\" placeholder=\"密码\"/>")
                            .append("<button type=\"submit\">注册</button></form>");
                }
                break;
            case "info": {
                JsonObject a = state.account(uid);
                if (a == null) {
                    body.append("<p>未登录</p>");
                } else {
                    body.append("<p id=\"name\">").append(esc(BackendState.str(a, "name", ""))).append("</p>")
                            .append("<p id=\"idCardNo\">").append(esc(BackendState.str(a, "idCardNo", ""))).append("</p>")
                            .append("<p id=\"mobile\">").append(esc(BackendState.str(a, "mobile", ""))).append("</p>");
                }
                break;
            }
            case "order":
            case "result":
                body.append("<ul>");
                for (JsonObject s : state.signUpsOf(uid)) {
                    body.append("<li>").append(esc(BackendState.str(s, "paperName", ""))).append(" - ")
                            .append(esc("order".equals(name) ? "订单状态 " + BackendState.str(s, "orderStatus", "")
                                    : "考试状态 " + BackendState.str(s, "examStatus", "") + " " + BackendState.str(s, "scoreLevelVal", "")))
                            .append("</li>");
                }
                body.append("</ul>");
                break;
            case "inknote/index.html":
            case "draggableTopic/draggable.html":
                // Answer pages of question types 150 (notes) and 170 (drag): the app hands the start
                // state through prompt("getNotes") and takes the answer back via android.setNotes.
                body.append("<textarea id=\"answer\"></textarea>")
                        .append("<script>var start='';try{start=prompt('getNotes')||'';}catch(e){}")
                        .append("document.getElementById('answer').value=start;")
                        .append("function triggerNativeSave(){var v=document.getElementById('answer').value;")
                        .append("if(window.android){android.setNotes(JSON.stringify({data:v}));}}</script>")
                        .append("<button id=\"save\" onclick=\"triggerNativeSave()\">保存</button>");
                break;
            default:
                // Any other page (notices, step pages, web questions): back and next through the bridge.
                body.append("<p>").append(esc(name)).append("</p>")
                        .append("<button id=\"next\" onclick=\"if(window.android&&android.toNext){android.toNext(")
                        .append(esc(quote("{\"img\":\"\",\"selectCode\":\"1\",\"pageCode\":\"1\"}")))
                        .append(")}\">下一步</button>");
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(name) + "</title></head><body>"
                + "<button id=\"back\" onclick=\"if(window.android){android.toLast('{}')}\">返回</button>"
                + body + "</body></html>";
        Backend.send(ex, 200, "text/html; charset=utf-8", html);
    }

    private static String b64(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        try {
            String padded = value + "==".substring(0, (4 - value.length() % 4) % 4);
            return new String(Base64.getDecoder().decode(padded.replace(' ', '+')), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static String quote(String s) {
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
