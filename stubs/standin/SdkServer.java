/*
 * Each POST body is read as a form: its data field is Base64 AES-CBC, with the first 16 bytes as
 * the IV, and its decrypted fields must sign, through CryptoUtils.sign, to the form's sign field
 * before answer runs under the server's lock. api/serverlist is the exception: it takes a Base64
 * host from the query and needs no sign. api/login makes one account per deviceId and gives it a
 * new token on every login, so an older token stops passing authenticate, which every other path
 * calls first. An order from api/order becomes paid through either verify path, and repeating the
 * same purchase token succeeds again. Every answer, failures included, goes out as JSON with HTTP
 * status 200.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torrora.android.sdk.utils.CryptoUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SDK server, a host that can't be had here: a plain HTTP server on loopback. It
 * decrypts each request, checks its sign and answers every path of ServerApi from what it was
 * sent and what it keeps: accounts by device, orders, role reports, cdkeys and Facebook events.
 * A failure is {"result":false,"error":{"id":…,"message":…}}.
 */
public class SdkServer {
    private static final String KEY = "REPLACE_WITH_KEY";

    private final HttpServer server;
    private final Map<String, JSONObject> accountsByDevice = new HashMap<>();
    private final Map<String, JSONObject> orders = new HashMap<>();
    /** Every role report and Facebook event, in order. */
    public final List<JSONObject> reports = new ArrayList<>();
    private int lastUid = 10000;
    private int lastOrder = 0;

    public SdkServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            if (path.equals("api/serverlist")) {
                String host = exchange.getRequestURI().getQuery().replaceFirst("^host=", "");
                answer = ok(new JSONObject().put("host", new String(Base64.getMimeDecoder().decode(host), StandardCharsets.UTF_8))
                        .put("servers", new JSONArray().put(url())));
            } else {
                Map<String, String> form = readForm(exchange.getRequestBody());
                JSONObject request = decrypt(form.get("data"));
                Map<String, Object> params = new HashMap<>();
                for (Iterator<String> keys = request.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    params.put(key, request.get(key));
                }
                if (!CryptoUtils.sign(params).equals(form.get("sign"))) {
                    throw new Failure(2, "bad sign");
                }
                synchronized (this) {
                    answer = answer(path, request);
                }
            }
        } catch (Failure failure) {
            answer = failure.answer;
        } catch (Exception e) {
            answer = new Failure(1, "bad request: " + e).answer;
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JSONObject answer(String path, JSONObject request) throws Exception {
        if (path.equals("api/login")) {
            JSONObject account = accountsByDevice.get(request.getString("deviceId"));
            if (account == null) {
                String uid = String.valueOf(++lastUid);
                account = new JSONObject().put("uid", uid).put("displayUid", "P" + uid).put("userName", "guest" + uid)
                        .put("password", "").put("cdkey", UUID.randomUUID().toString().substring(0, 8).toUpperCase())
                        .put("bindings", new JSONObject());
                accountsByDevice.put(request.getString("deviceId"), account);
            }
            account.put("token", UUID.randomUUID().toString());
            return ok(userInfo(account));
        }
        JSONObject account = authenticate(request);
        String uid = account.getString("uid");
        switch (path) {
            case "api/role":
                reports.add(request.put("report", "role"));
                return ok(new JSONObject());
            case "api/order": {
                if (request.optString("goodsId").isEmpty()) {
                    throw new Failure(20, "no goods");
                }
                String orderNo = "QG" + (++lastOrder);
                orders.put(orderNo, new JSONObject().put("uid", uid).put("goodsId", request.getString("goodsId"))
                        .put("productOrderNo", request.optString("productOrderNo")).put("paid", false));
                return ok(new JSONObject().put("orderNo", orderNo));
            }
            case "api/verify/googleplay": {
                JSONObject purchase = new JSONObject(request.getString("purchaseData"));
                if (request.optString("signature").isEmpty()) {
                    throw new Failure(21, "unsigned purchase");
                }
                return pay(uid, purchase.optString("developerPayload"), purchase.getString("productId"),
                        purchase.getString("purchaseToken"));
            }
            case "api/verify/onestore":
                if (request.optString("txid").isEmpty() || request.optString("signdata").isEmpty()) {
                    throw new Failure(22, "no receipt");
                }
                return pay(uid, request.getString("orderNo"), null, request.getString("txid"));
            case "api/user/info":
                return ok(userInfo(account));
            case "api/user/password":
                if (!decode(request.getString("oldPassword")).equals(account.getString("password"))) {
                    throw new Failure(30, "wrong old password");
                }
                account.put("password", decode(request.getString("newPassword")));
                return ok(new JSONObject());
            case "api/user/cdkey":
                return ok(new JSONObject().put("cdkey", account.getString("cdkey")));
            case "api/user/bind":
                account.getJSONObject("bindings").put(request.getString("openType"), request.getString("userOpenId"));
                return ok(account.getJSONObject("bindings"));
            case "api/user/unbind":
                if (!request.getString("userOpenId").equals(account.getJSONObject("bindings").remove(request.getString("openType")))) {
                    throw new Failure(31, "not bound");
                }
                return ok(account.getJSONObject("bindings"));
            case "api/fb/init":
                return ok(new JSONArray().put(new JSONObject().put("actId", "share")
                        .put("fburl", url() + "fb/" + request.getString("serverInfo") + "/" + request.getString("roleInfo"))));
            case "api/fb/like":
            case "api/fb/invite":
            case "api/fb/share":
            case "api/fb/claim":
                reports.add(request.put("report", path.substring("api/fb/".length())));
                return ok(new JSONArray().put(request));
            default:
                throw new Failure(404, "no such path: " + path);
        }
    }

    /**
     * The order must be one this server issued to the user, for these goods, and not yet paid, or
     * paid by the same purchase, which is then verified again.
     */
    private JSONObject pay(String uid, String orderNo, String goodsId, String token) throws Exception {
        JSONObject order = orders.get(orderNo);
        if (order == null || !order.getString("uid").equals(uid)
                || (goodsId != null && !order.getString("goodsId").equals(goodsId))) {
            throw new Failure(23, "unknown order " + orderNo);
        }
        if (order.getBoolean("paid") && !order.getString("token").equals(token)) {
            throw new Failure(24, "order " + orderNo + " is paid already");
        }
        order.put("paid", true).put("token", token);
        return ok(new JSONObject().put("orderNo", orderNo).put("productOrderNo", order.getString("productOrderNo")));
    }

    private JSONObject authenticate(JSONObject request) throws Exception {
        for (JSONObject account : accountsByDevice.values()) {
            if (account.getString("token").equals(request.optString("authToken"))
                    && (!request.has("uid") || account.getString("uid").equals(request.getString("uid")))) {
                return account;
            }
        }
        throw new Failure(10, "not logged in");
    }

    private static JSONObject userInfo(JSONObject account) throws JSONException {
        return new JSONObject().put("uid", account.get("uid")).put("displayUid", account.get("displayUid"))
                .put("userName", account.get("userName")).put("token", account.get("token"));
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("result", true).put("data", data);
    }

    private static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    private static JSONObject decrypt(String data) throws Exception {
        byte[] bytes = Base64.getDecoder().decode(data);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(bytes, 0, 16));
        return new JSONObject(new String(cipher.doFinal(bytes, 16, bytes.length - 16), StandardCharsets.UTF_8));
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : body.toString("UTF-8").split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return form;
    }

    private static class Failure extends Exception {
        final JSONObject answer;

        Failure(int id, String message) {
            super(message);
            JSONObject error = new JSONObject();
            try {
                error = new JSONObject().put("result", false)
                        .put("error", new JSONObject().put("id", String.valueOf(id)).put("message", message));
            } catch (JSONException ignored) {
                // put with a string key never fails
            }
            answer = error;
        }
    }
}
