/*
 * Part of the server stand-in (see StubServer): a location's customs items (splash, backgrounds,
 * settings.json, the res folder as res.zip) and its data pack per language, built from
 * stubs/server/data/locations/<uid>: pack/bin (TIMER with the pack's stamp, the map file),
 * pack/schema.sql plus pack/<lang>/db.sql made into data/db.<lang> with SQLite, pack/<lang>/html and
 * pack/common (page script, icons, ads) under data/.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import server.StubServer.Request;
import server.StubServer.Response;

public class Packs {
    private static final String[] CUSTOMS = {"splash", "bg_main", "bg_other", "settings", "res"};

    private final File locations;
    private final Map<String, Long> stamps = new HashMap<>();
    private final Map<String, byte[]> built = new HashMap<>();

    Packs(File locations) {
        this.locations = locations;
    }

    /** update/<uid>/<content id>[/alldatacheck | /getdata | /<stamp>/check] */
    Response route(String[] p, Request req) {
        if (p.length < 3 || !new File(locations, p[1]).isDirectory()) {
            return p.length == 4 ? Response.json(new JSONObject()) : Response.status(404, "no such location");
        }
        String uid = p[1];
        String lang = p[2].split("-")[2];
        try {
            if (p.length == 3) return zip(pack(uid, lang), uid + lang + ".zip");
            if (p[3].equals("alldatacheck")) return Response.json(check(uid, req));
            if (p[3].equals("getdata")) return customsItem(uid, req.param("data"));
            if (p.length == 5 && p[4].equals("check")) {
                return Response.json(new JSONObject().put("update", String.valueOf(stamp(uid) > Long.parseLong(p[3]))));
            }
        } catch (JSONException | IOException | SQLException e) {
            return Response.status(500, String.valueOf(e));
        }
        return Response.status(404, "no such call");
    }

    /** The pack's stamp: bin/TIMER, or later if a newer pack was published. */
    public synchronized long stamp(String uid) {
        Long s = stamps.get(uid);
        if (s == null) {
            s = Long.parseLong(Store.read(new File(locations, uid + "/pack/bin/TIMER")).trim());
            stamps.put(uid, s);
        }
        return s;
    }

    /** Makes a newer pack of the location available, as when its organizer publishes changes. */
    public synchronized long publish(String uid) {
        stamps.put(uid, stamp(uid) + 1);
        built.keySet().removeIf(k -> k.startsWith(uid + "/"));
        return stamps.get(uid);
    }

    private File customsFile(String uid, String name) {
        File[] files = new File(locations, uid + "/appcustoms").listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().startsWith(name)) return f;
            }
        }
        return null;
    }

    /**
     * For each customs item the app holds (its file time, 0 when missing) the size to download
     * when the server's is newer; app_data tells whether the pack is newer than the app's stamp.
     */
    private JSONObject check(String uid, Request req) throws JSONException, IOException {
        JSONObject answer = new JSONObject();
        for (String name : CUSTOMS) {
            String held = req.param(name);
            File f = customsFile(uid, name);
            if (held == null || f == null || f.lastModified() <= Long.parseLong(held)) continue;
            answer.put(name, new JSONObject().put("l", item(uid, name).length));
        }
        String app = req.param("app_data");
        if (app != null) answer.put("app_data", stamp(uid) > Long.parseLong(app));
        return answer;
    }

    private byte[] item(String uid, String name) throws IOException {
        File f = customsFile(uid, name);
        if (f.isDirectory()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(out)) {
                for (File c : f.listFiles()) {
                    add(z, c, "");
                }
            }
            return out.toByteArray();
        }
        return Files.readAllBytes(f.toPath());
    }

    private Response customsItem(String uid, String name) throws IOException {
        File f = name == null ? null : customsFile(uid, name);
        if (f == null) return Response.status(404, "no such item");
        String ext = f.isDirectory() ? "zip" : f.getName().substring(f.getName().lastIndexOf('.') + 1);
        return zip(item(uid, name), name + "." + ext);
    }

    private static Response zip(byte[] body, String fileName) {
        return new Response("application/zip", body).header("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
    }

    private synchronized byte[] pack(String uid, String lang) throws IOException, SQLException {
        String key = uid + "/" + lang;
        if (!built.containsKey(key)) {
            File pack = new File(locations, uid + "/pack");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(out)) {
                z.putNextEntry(new ZipEntry("bin/TIMER"));
                z.write((stamp(uid) + "\n").getBytes());
                z.closeEntry();
                for (File f : new File(pack, "bin").listFiles()) {
                    if (!f.getName().equals("TIMER")) add(z, f, "bin/");
                }
                z.putNextEntry(new ZipEntry("data/db." + lang));
                z.write(database(new File(pack, "schema.sql"), new File(pack, lang + "/db.sql")));
                z.closeEntry();
                add(z, new File(pack, lang + "/html"), "data/");
                for (File f : new File(pack, "common").listFiles()) {
                    add(z, f, f.isDirectory() ? "data/" : "data/html/");
                }
            }
            built.put(key, out.toByteArray());
        }
        return built.get(key);
    }

    private static void add(ZipOutputStream z, File f, String prefix) throws IOException {
        if (f.isDirectory()) {
            for (File c : f.listFiles()) {
                add(z, c, prefix + f.getName() + "/");
            }
            return;
        }
        z.putNextEntry(new ZipEntry(prefix + f.getName()));
        z.write(Files.readAllBytes(f.toPath()));
        z.closeEntry();
    }

    /** Runs the SQL scripts into a new SQLite file and returns its bytes. */
    private static byte[] database(File... scripts) throws IOException, SQLException {
        File db = File.createTempFile("stub-pack", ".sqlite");
        db.delete();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath()); Statement s = c.createStatement()) {
            for (File script : scripts) {
                for (String sql : Store.read(script).replaceAll("(?m)^--.*$", "").split(";\\s*\\n")) {
                    if (!sql.isBlank()) s.executeUpdate(sql);
                }
            }
        }
        byte[] bytes = Files.readAllBytes(db.toPath());
        db.delete();
        return bytes;
    }
}
