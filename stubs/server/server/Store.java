/*
 * Part of the server stand-in (see StubServer): the organizer's expos, the registered users and
 * their logins, sessions and remembered credentials, zones, participants, leads, messages and the
 * news feeds, all read from stubs/server/data and kept in memory while the server runs.
 */
package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.StubServer.Request;
import server.StubServer.Response;

public class Store {
    private static final String SESSION = "stub-session";
    private static final int REMEMBER_SECONDS = 30 * 24 * 3600;

    private final File data;
    private final JSONObject expos;
    private final JSONArray users;
    private final JSONArray zones;
    private final Map<String, JSONObject> tokens = new LinkedHashMap<>();
    private final Map<String, JSONObject> sessions = new LinkedHashMap<>();
    private final Map<String, String[]> remembered = new LinkedHashMap<>();
    private final List<JSONObject> leads = new ArrayList<>();
    private final List<JSONObject> messages = new ArrayList<>();

    Store(File data) {
        this.data = data;
        try {
            expos = new JSONObject(read(new File(data, "expos.json")));
            users = new JSONArray(read(new File(data, "users.json")));
            zones = new JSONArray(read(new File(data, "zones.json")));
        } catch (JSONException e) {
            throw new IllegalStateException("bad sample data", e);
        }
    }

    static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + f, e);
        }
    }

    Response route(String[] p, Request req) {
        try {
            String call = String.join("/", p);
            if (call.equals("auth/login")) return login(req.param("email"), req.param("pass"));
            if (p.length == 4 && p[0].equals("reg") && p[2].equals("member")) return memberLogin(p[1], req.param("memberId"), p[3]);
            if (call.equals("auth/check")) return check(req);
            if (call.equals("auth/logout")) return logout(req);
            if (call.equals("boxapi/getconf")) return Response.json(rules(req.param("eid"), false));
            JSONObject user = sessions.get(req.cookies.get(SESSION));
            if (call.equals("leadgenapi/zones")) return zones(req);
            if (user == null) return Response.status(403, "not logged in");
            if (call.equals("leadgenapi/get-export-cols")) return Response.json(rules(req.param("eid"), true));
            if (p.length == 4 && p[0].equals("reg_messaging") && p[1].equals("users")) return participants(p[2], req.param("from_t"));
            if (call.equals("leadgenapi/upload")) return upload(new JSONArray(req.param("vals")), user);
            if (call.equals("tracked/ScanUserRef")) return scans(req.param("extraId"), Long.parseLong(req.param("from_time")));
            if (p.length == 3 && p[1].equals("load")) return Response.json(dialogs(req.param("fromUid"), req.param("toUid")));
            if (p.length == 3 && p[1].equals("send")) return send(req.param("fromUid"), req.param("toUid"), req.param("message"));
        } catch (JSONException e) {
            return Response.status(400, String.valueOf(e));
        }
        return Response.status(404, "no such call: " + req.path);
    }

    // ---- expos and news

    synchronized JSONObject expoList(String org, String lang) {
        try {
            JSONArray ids = expos.getJSONObject("organizers").optJSONArray(org);
            JSONArray list = new JSONArray();
            JSONArray all = expos.getJSONArray("expos");
            for (int i = 0; i < all.length(); i++) {
                JSONObject e = all.getJSONObject(i);
                if (ids == null || !ids.toString().contains("\"" + e.getString("uniqueId") + "\"")) continue;
                JSONObject thumb = new JSONObject().put("src", "/pubfiles/" + e.getString("icon"));
                list.put(new JSONObject()
                        .put("uniqueId", e.getString("uniqueId"))
                        .put("name", new JSONObject().put(lang, new JSONObject().put("str", e.getJSONObject("name").optString(lang))))
                        .put("time", new JSONObject().put("from", e.getString("from")).put("to", e.getString("to")))
                        .put("ver_locs", new JSONObject().put("v1_1_0", new JSONObject().put("icon",
                                new JSONObject().put("f", new JSONObject().put("thumb", new JSONArray().put(thumb)))))));
            }
            return new JSONObject().put("total", list.length()).put("expos", list);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    Response pubfile(String name) {
        File f = new File(data, "pubfiles/" + name);
        if (!f.isFile()) return Response.status(404, "no file");
        try {
            return new Response("image/png", Files.readAllBytes(f.toPath()));
        } catch (IOException e) {
            return Response.status(500, String.valueOf(e));
        }
    }

    String rss(String uid, String lang) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel><title>News</title>\n");
        File f = new File(data, "news/" + uid + ".json");
        if (f.isFile()) {
            try {
                JSONArray items = new JSONArray(read(f));
                for (int i = 0; i < items.length(); i++) {
                    JSONObject it = items.getJSONObject(i);
                    String title = it.getJSONObject("title").optString(lang);
                    x.append("<item><title>").append(escape(title)).append("</title><description>").append(escape(title))
                            .append("</description><pubDate>").append(it.getString("date")).append("</pubDate><link>")
                            .append(escape(it.getString("link"))).append("</link>");
                    // an item without content has no content element, as in ordinary feeds
                    String content = it.getJSONObject("content").optString(lang);
                    x.append(content.isEmpty() ? "</item>\n" : "<content:encoded><![CDATA[" + content + "]]></content:encoded></item>\n");
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return x.append("</channel></rss>\n").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- accounts

    private synchronized JSONObject user(String key, String value) {
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.optJSONObject(i);
            if (value != null && value.equals(u.optString(key, null))) return u;
        }
        return null;
    }

    /** The name a user logs in under: the e-mail, or the member code for users without one. */
    private static String loginName(JSONObject user) throws JSONException {
        return user.optString("email", user.getString("code"));
    }

    private synchronized String token(JSONObject user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return token;
    }

    private Response login(String email, String password) throws JSONException {
        JSONObject u = user("email", email);
        if (u == null || !u.optString("password").equals(password)) {
            return Response.json(new JSONObject().put("status", 1).put("error", "invalid_cred"));
        }
        return Response.json(new JSONObject().put("status", 0).put("temptoken", token(u)));
    }

    private Response memberLogin(String expo, String code, String lang) throws JSONException {
        JSONObject u = user("code", code);
        if (u == null || !u.getString("uniqueId").startsWith(expo + "_")) {
            return Response.json(new JSONObject().put("status", 1).put("error", "unknown member code"));
        }
        JSONObject pd = u.getJSONObject("personalData");
        JSONObject userdata = new JSONObject().put("uniqueId", u.getString("uniqueId")).put("personalData", new JSONObject()
                .put("name", pd.getString("name")).put("surname", pd.getString("surname"))
                .putOpt("patronymic", pd.opt("patronymic")).put("companies", pd.getJSONArray("companies")));
        return Response.json(new JSONObject().put("userdata", userdata).put("fivesectoken", token(u))
                .put("login", loginName(u)));
    }

    /** Checks a login token, or the remembered credentials in the cookies, and opens a session. */
    private synchronized Response check(Request req) throws JSONException {
        JSONObject user = null;
        String token = req.param("ak-fivesec-token");
        if (token != null) {
            user = tokens.remove(token);
            String login = req.param("ak-fivesec-token-email");
            if (user != null && login != null && !login.equals(loginName(user))) user = null;
        } else {
            String[] cred = remembered.get(req.cookies.get("ak-triple-cred-serial"));
            if (cred != null && cred[0].equals(req.cookies.get("ak-triple-cred-email")) && cred[1].equals(req.cookies.get("ak-triple-cred-token"))) {
                user = user("email", cred[0]);
                if (user == null) user = user("code", cred[0]);
            }
        }
        if (user == null) return Response.json(new JSONObject().put("loggedin", false));
        String session = UUID.randomUUID().toString();
        sessions.put(session, user);
        Response res = Response.json(new JSONObject().put("loggedin", true)).header("Set-Cookie", SESSION + "=" + session + "; Path=/");
        if (token != null && "true".equals(req.param("ak-fivesec-token-remember-credentials"))) {
            String serial = UUID.randomUUID().toString();
            String login = loginName(user);
            String secret = UUID.randomUUID().toString();
            remembered.put(serial, new String[]{login, secret});
            res.header("Set-Cookie", "ak-triple-cred-serial=" + serial + "; Max-Age=" + REMEMBER_SECONDS + "; Path=/")
                    .header("Set-Cookie", "ak-triple-cred-email=" + login + "; Max-Age=" + REMEMBER_SECONDS + "; Path=/")
                    .header("Set-Cookie", "ak-triple-cred-token=" + secret + "; Max-Age=" + REMEMBER_SECONDS + "; Path=/");
        }
        return res;
    }

    private synchronized Response logout(Request req) throws JSONException {
        boolean ended = sessions.remove(req.cookies.get(SESSION)) != null;
        remembered.remove(req.cookies.get("ak-triple-cred-serial"));
        return Response.json(new JSONObject().put("status", ended ? "ok" : "no session"));
    }

    public synchronized int openSessions() {
        return sessions.size();
    }

    private synchronized Response zones(Request req) throws JSONException {
        JSONObject user = tokens.remove(req.param("ak-fivesec-token"));
        if (user == null) user = sessions.get(req.cookies.get(SESSION));
        if (user == null) return Response.status(403, "not logged in");
        JSONArray mine = new JSONArray();
        for (int i = 0; i < zones.length(); i++) {
            JSONObject z = zones.getJSONObject(i);
            if (z.getJSONArray("managers").toString().contains("\"" + user.optString("email") + "\"")) mine.put(z);
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, user);
        return Response.json(mine).header("Set-Cookie", SESSION + "=" + session + "; Path=/");
    }

    /** The location's lead-capture settings, from locations/<uid>/rules.json. */
    private JSONObject rules(String eid, boolean columns) throws JSONException {
        File f = new File(data, "locations/" + eid + "/rules.json");
        if (!f.isFile()) return new JSONObject().put("status", "no settings");
        JSONObject r = new JSONObject(read(f));
        if (columns) return new JSONObject().put("columns", r.getJSONArray("columns").toString());
        r.remove("columns");
        return r.put("status", "ok").put("last_synch", f.lastModified());
    }

    // ---- participants, leads and messages

    private synchronized Response participants(String expo, String fromT) throws JSONException {
        long from = fromT == null ? 0 : Long.parseLong(fromT);
        JSONArray list = new JSONArray();
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (!u.getString("uniqueId").startsWith(expo + "_") || u.getLong("registered") <= from) continue;
            JSONObject pd = u.getJSONObject("personalData");
            JSONObject company = pd.getJSONArray("companies").getJSONObject(0);
            list.put(new JSONObject().put("unique_id", u.getString("uniqueId")).put("s_date", u.getLong("registered"))
                    .put("f_personalData_name", pd.getString("name")).put("f_personalData_surname", pd.getString("surname"))
                    .putOpt("f_personalData_patronymic", pd.opt("patronymic"))
                    .put("f_personalData_companies_name", company.getJSONObject("name").getJSONObject("ru").getString("str"))
                    .put("f_personalData_companies_position_other", company.getJSONObject("position").getString("other"))
                    .put("f_category", u.getInt("category")).put("barcode", u.getString("barcode"))
                    .put("repl_barcode", JSONObject.NULL).put("visited", u.getBoolean("visited")));
        }
        return Response.json(new JSONObject().put("participants", list));
    }

    /** The person record sent with a lead: the user's data without the login secrets. */
    private JSONObject person(JSONObject u) throws JSONException {
        JSONObject p = new JSONObject(u.toString());
        p.remove("password");
        p.remove("code");
        return p;
    }

    private synchronized Response upload(JSONArray vals, JSONObject uploader) throws JSONException {
        JSONArray answer = new JSONArray();
        for (int i = 0; i < vals.length(); i++) {
            JSONObject v = vals.getJSONObject(i);
            JSONObject u = user("code", v.optString("shortcode", null));
            if (u == null) u = user("barcode", v.optString("barcode", null));
            if (u == null) u = user("code", v.optString("barcode", null));
            long now = System.currentTimeMillis();
            JSONObject lead = new JSONObject().put("zone", v.optLong("zone")).put("barcode", v.optString("barcode"))
                    .put("comment", v.optString("comment")).put("manager", v.optLong("manager", -1)).put("updated_at", now);
            if (u != null) lead.put("uu", person(u));
            leads.removeIf(l -> l.optLong("zone") == lead.optLong("zone") && l.optString("barcode").equals(lead.optString("barcode")));
            leads.add(lead);
            JSONObject r = new JSONObject().put("synched", 1).put("barcode", v.optString("barcode"))
                    .put("time", v.optLong("time", now)).put("zone", v.optLong("zone"));
            if (u != null) r.put("shortcode", u.getString("code")).put("user_data", person(u).toString());
            answer.put(r);
        }
        return Response.json(new JSONObject().put("users", answer));
    }

    /** Leads held for a zone ("zone_<id>"), changed after from_time. */
    private synchronized Response scans(String extraId, long fromTime) throws JSONException {
        long zone = Long.parseLong(extraId.substring(extraId.indexOf('_') + 1));
        JSONArray arr = new JSONArray();
        for (JSONObject l : leads) {
            if (l.getLong("zone") == zone && l.getLong("updated_at") > fromTime) arr.put(new JSONObject().put("obj", l));
        }
        return Response.json(new JSONObject().put("arr", arr));
    }

    private synchronized Response send(String from, String to, String text) throws JSONException {
        String slug = "m" + (messages.size() + 1);
        messages.add(new JSONObject().put("slug", slug).put("from", from).put("to", to).put("msg", text)
                .put("t", System.currentTimeMillis()));
        return Response.json(new JSONObject().put("slug", slug));
    }

    /** The conversations of one user, with one partner or all; each one's messages newest first. */
    synchronized JSONArray dialogs(String me, String partner) throws JSONException {
        Map<String, JSONArray> byPartner = new LinkedHashMap<>();
        Map<String, Long> last = new LinkedHashMap<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            JSONObject m = messages.get(i);
            boolean in = m.getString("to").equals(me);
            if (!in && !m.getString("from").equals(me)) continue;
            String other = in ? m.getString("from") : m.getString("to");
            if (partner != null && !partner.equals(other)) continue;
            byPartner.computeIfAbsent(other, k -> new JSONArray()).put(new JSONObject().put("msg", m.getString("msg"))
                    .put("slug", m.getString("slug")).put("t", m.getLong("t")).put("in", in));
            last.putIfAbsent(other, m.getLong("t"));
        }
        JSONArray result = new JSONArray();
        for (Map.Entry<String, JSONArray> e : byPartner.entrySet()) {
            String disc = me.compareTo(e.getKey()) < 0 ? me + "|" + e.getKey() : e.getKey() + "|" + me;
            result.put(new JSONObject().put("discId", disc).put("t", last.get(e.getKey())).put("user_uid", e.getKey())
                    .put("msgs", e.getValue()));
        }
        return result;
    }

    /** The old login probe: answers whether the e-mail and password belong to a user. */
    Response probe(Request req) {
        JSONObject u = user("email", req.param("email"));
        boolean ok = u != null && u.optString("password").equals(req.param("pass"));
        return Response.status(200, ok ? "{\"status\":\"ok\"}" : "{\"status\":\"invalid_cred\"}");
    }
}
