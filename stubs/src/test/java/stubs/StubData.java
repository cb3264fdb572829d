/*
 * The data behind the stand-in servers (see StubServer), built at start from the readable files in
 * stubs/data into a work dir: the region database from region.sql (sqlite-jdbc), the offline map
 * archive from region.osm (a GraphHopper graph made by GraphHopper's own OSM import, car and foot,
 * plus a mapsforge .map file from MapFileWriter), and the lists the geocoders and pictures use.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.graphhopper.GraphHopper;
import com.graphhopper.reader.osm.GraphHopperOSM;
import com.graphhopper.routing.util.EncodingManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class StubData {

    /** The one region with a database and an offline map; the others only have their config. */
    static final String REGION = "101";
    static final String COUNTRY = "Examplia";

    final File src, out, db, zip;
    final List<Map<String, Object>> regions;
    /** Geocoder address list: {text, latitude, longitude}. */
    final List<Object[]> addresses = new ArrayList<>();
    /** server_id → {gallery (picture count), gallery_author} of the region's markers in the default language. */
    final Map<String, String[]> markers = new LinkedHashMap<>();
    /** authorId → {author, authorUrl, license}. */
    final Map<String, String[]> authors = new HashMap<>();

    StubData(File src, File out) throws Exception {
        this.src = src;
        this.out = out;
        db = new File(out, "sqliteForAll/" + REGION + "/main.sqlite");
        zip = new File(out, "maps/offlineMap" + REGION + ".zip");
        regions = new Gson().fromJson(read("regions.json"), new TypeToken<List<Map<String, Object>>>() { }.getType());
        if (stale(db, "region.sql")) buildDatabase();
        if (stale(zip, "region.osm")) buildMapArchive();
        loadLists();
    }

    String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(src, name).toPath()), StandardCharsets.UTF_8);
    }

    Map<String, Object> region(String id) {
        for (Map<String, Object> r : regions) if (r.get("id").equals(id)) return r;
        return null;
    }

    /** Build time of a served file, as the config's sqlite_time / fileTime_v3 give it: epoch seconds (SettingsActivity). */
    static String time(File f) {
        return String.valueOf(f.lastModified() / 1000);
    }

    private boolean stale(File built, String source) {
        return !built.exists() || built.lastModified() < new File(src, source).lastModified();
    }

    private void buildDatabase() throws Exception {
        db.getParentFile().mkdirs();
        db.delete();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath()); Statement st = c.createStatement()) {
            c.setAutoCommit(false);
            for (String sql : read("region.sql").replaceAll("(?m)^--.*$", "").split(";\\s*\n")) {
                if (!sql.trim().isEmpty()) st.executeUpdate(sql);
            }
            c.commit();
        }
    }

    private void buildMapArchive() throws Exception {
        String name = "offlineMap" + REGION;
        File gh = new File(out, "maps/" + name + "-gh");
        deleteTree(gh);
        GraphHopper hopper = new GraphHopperOSM().setDataReaderFile(new File(src, "region.osm").getPath())
                .setGraphHopperLocation(gh.getPath()).setEncodingManager(EncodingManager.create("car,foot"));
        hopper.importOrLoad();
        hopper.close();
        new MapFileWriter().write(MapFileWriter.Osm.read(new File(src, "region.osm")), new File(gh, name + ".map"));
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File f : gh.listFiles()) {
                z.putNextEntry(new ZipEntry(name + "-gh/" + f.getName()));
                Files.copy(f.toPath(), z);
                z.closeEntry();
            }
        }
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }

    private void loadLists() throws Exception {
        Map<String, Object> home = region(REGION);
        String suffix = ", " + home.get("name") + ", " + COUNTRY;
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath()); Statement st = c.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT msa_address, latitude, longitude FROM addr_search");
            while (rs.next()) addresses.add(new Object[]{rs.getString(1) + suffix, rs.getDouble(2), rs.getDouble(3)});
            rs = st.executeQuery("SELECT server_id, gallery, gallery_author FROM markers WHERE lang = 'zz' ORDER BY id");
            while (rs.next()) markers.put(rs.getString(1), new String[]{rs.getString(2), rs.getString(3)});
            rs = st.executeQuery("SELECT authorId, author, authorUrl, license FROM author");
            while (rs.next()) authors.put(rs.getString(1), new String[]{rs.getString(2), rs.getString(3), rs.getString(4)});
        }
        for (Map<String, Object> r : regions) {
            addresses.add(new Object[]{r.get("name") + ", " + COUNTRY, center(r, 2, 4), center(r, 1, 3)});
        }
    }

    /** Middle of two of the region's coordinate_N bounds. */
    static double center(Map<String, Object> region, int a, int b) {
        return (Double.parseDouble((String) region.get("coordinate_" + a)) + Double.parseDouble((String) region.get("coordinate_" + b))) / 2;
    }
}
