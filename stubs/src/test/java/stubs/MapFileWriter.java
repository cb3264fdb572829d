/*
 * Stands in for the mapsforge map-writer (an osmosis plugin that is not served): writes a small
 * mapsforge binary map file, format version 4, from an OSM extract, as VTM's MapFileTileSource
 * reads it. One zoom interval (base zoom 14, zooms 0-21); ways are kept from zoom 12, POIs from 14.
 */
package stubs;

import org.oscim.tiling.source.mapfile.Projection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a mapsforge binary map from an OSM XML extract that Osm.read loads, building one block
 * per base-zoom tile of the bounds and then the tile index and header. Unlike the mapsforge
 * map-writer, whose default configuration has several zoom intervals and chooses each element's
 * zoom from a tag mapping, this writes a single interval and places every way at zoom 12 and every
 * POI at zoom 14.
 */
final class MapFileWriter {

    private static final int BASE_ZOOM = 14, MIN_ZOOM = 0, MAX_ZOOM = 21, WAY_ZOOM = 12, POI_ZOOM = 14;

    private final List<String> poiTags = new ArrayList<>();
    private final List<String> wayTags = new ArrayList<>();

    /** Writes the map of the extract; bounds are {minLat, minLon, maxLat, maxLon}. */
    void write(Osm osm, File out) throws IOException {
        double[] b = osm.bounds;
        long left = Projection.longitudeToTileX(b[1], BASE_ZOOM), right = Projection.longitudeToTileX(b[3], BASE_ZOOM);
        long top = Projection.latitudeToTileY(b[2], BASE_ZOOM), bottom = Projection.latitudeToTileY(b[0], BASE_ZOOM);
        int width = (int) (right - left + 1), height = (int) (bottom - top + 1);
        byte[][] blocks = new byte[width * height][];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                blocks[row * width + col] = block(osm, left + col, top + row);
            }
        }
        ByteArrayOutputStream sub = new ByteArrayOutputStream();
        long offset = 5L * blocks.length;
        for (byte[] block : blocks) {
            for (int shift = 32; shift >= 0; shift -= 8) sub.write((int) (offset >>> shift));
            offset += block.length;
        }
        for (byte[] block : blocks) sub.write(block);

        Buf h = new Buf();
        h.i(4).l(0).l(System.currentTimeMillis());
        h.i(micro(b[0])).i(micro(b[1])).i(micro(b[2])).i(micro(b[3]));
        h.s(256).str("Mercator");
        h.b(0x40 | 0x20 | 0x04).i(micro((b[0] + b[2]) / 2)).i(micro((b[1] + b[3]) / 2)).b(POI_ZOOM).str("stubs.MapFileWriter");
        h.s(poiTags.size());
        for (String t : poiTags) h.str(t);
        h.s(wayTags.size());
        for (String t : wayTags) h.str(t);
        int headerSize = h.size() + 1 + 19;
        long start = 24 + headerSize;
        h.b(1).b(BASE_ZOOM).b(MIN_ZOOM).b(MAX_ZOOM).l(start).l(sub.size());
        byte[] header = h.toByteArray();
        long fileSize = start + sub.size();
        for (int i = 0; i < 8; i++) header[4 + i] = (byte) (fileSize >>> (56 - 8 * i));
        try (RandomAccessFile f = new RandomAccessFile(out, "rw")) {
            f.setLength(0);
            f.write("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
            f.writeInt(headerSize);
            f.write(header);
            f.write(sub.toByteArray());
        }
    }

    private byte[] block(Osm osm, long tileX, long tileY) {
        double north = Projection.tileYToLatitude(tileY, BASE_ZOOM), south = Projection.tileYToLatitude(tileY + 1, BASE_ZOOM);
        double west = Projection.tileXToLongitude(tileX, BASE_ZOOM), east = Projection.tileXToLongitude(tileX + 1, BASE_ZOOM);
        int tileLat = (int) (north * 1e6), tileLon = (int) (west * 1e6);
        Buf pois = new Buf(), ways = new Buf();
        int poiCount = 0, wayCount = 0;
        for (Osm.Node n : osm.pois) {
            if (n.lat > north || n.lat <= south || n.lon < west || n.lon >= east) continue;
            pois.vs(micro(n.lat) - tileLat).vs(micro(n.lon) - tileLon);
            List<Integer> ids = tagIds(n.tags, poiTags);
            pois.b(0x50 | ids.size());
            for (int id : ids) pois.vu(id);
            String name = n.tags.get("name");
            pois.b(name != null ? 0x80 : 0);
            if (name != null) pois.str(name);
            poiCount++;
        }
        for (Osm.Way w : osm.ways) {
            double[] bb = w.bbox();
            if (bb[2] < south || bb[0] > north || bb[3] < west || bb[1] > east) continue;
            Buf way = new Buf();
            // The sub-tile bitmap is always all ones, so each way counts as crossing all 16
            // sub-tiles. The map-writer computes which sub-tiles a way actually crosses.
            way.s(0xffff);
            List<Integer> ids = tagIds(w.tags, wayTags);
            way.b(0x50 | ids.size());
            for (int id : ids) way.vu(id);
            String name = w.tags.get("name"), ref = w.tags.get("ref");
            way.b((name != null ? 0x80 : 0) | (ref != null ? 0x20 : 0));
            if (name != null) way.str(name);
            if (ref != null) way.str(ref);
            way.vu(1).vu(w.nodes.size());
            int lat = tileLat, lon = tileLon;
            // Every node of the way is written whole, without clipping to the tile or simplifying,
            // both of which the map-writer does by default.
            for (Osm.Node n : w.nodes) {
                way.vs(micro(n.lat) - lat).vs(micro(n.lon) - lon);
                lat = micro(n.lat);
                lon = micro(n.lon);
            }
            ways.vu(way.size());
            ways.write(way.toByteArray(), 0, way.size());
            wayCount++;
        }
        Buf block = new Buf();
        for (int z = MIN_ZOOM; z <= MAX_ZOOM; z++) {
            block.vu(z == POI_ZOOM ? poiCount : 0).vu(z == WAY_ZOOM ? wayCount : 0);
        }
        block.vu(pois.size());
        block.write(pois.toByteArray(), 0, pois.size());
        block.write(ways.toByteArray(), 0, ways.size());
        return block.toByteArray();
    }

    /** Tags other than name and ref, as ids into the header's tag list. */
    private static List<Integer> tagIds(Map<String, String> tags, List<String> known) {
        List<Integer> ids = new ArrayList<>();
        for (Map.Entry<String, String> e : tags.entrySet()) {
            if (e.getKey().startsWith("name") || e.getKey().equals("ref")) continue;
            String tag = e.getKey() + "=" + e.getValue();
            if (!known.contains(tag)) known.add(tag);
            ids.add(known.indexOf(tag));
        }
        return ids;
    }

    private static int micro(double degrees) {
        return (int) Math.round(degrees * 1e6);
    }

    /** The nodes with tags (POIs) and the ways of an OSM XML file, and its bounds. */
    static final class Osm {
        double[] bounds;
        final List<Node> pois = new ArrayList<>();
        final List<Way> ways = new ArrayList<>();

        static Osm read(File file) throws Exception {
            Osm osm = new Osm();
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
            Element b = (Element) root.getElementsByTagName("bounds").item(0);
            osm.bounds = new double[]{d(b, "minlat"), d(b, "minlon"), d(b, "maxlat"), d(b, "maxlon")};
            Map<String, Node> nodes = new HashMap<>();
            NodeList list = root.getElementsByTagName("node");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                Node n = new Node(d(e, "lat"), d(e, "lon"), tags(e));
                nodes.put(e.getAttribute("id"), n);
                if (!n.tags.isEmpty()) osm.pois.add(n);
            }
            list = root.getElementsByTagName("way");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                Way w = new Way(tags(e));
                NodeList refs = e.getElementsByTagName("nd");
                for (int j = 0; j < refs.getLength(); j++) w.nodes.add(nodes.get(((Element) refs.item(j)).getAttribute("ref")));
                osm.ways.add(w);
            }
            return osm;
        }

        private static double d(Element e, String name) {
            return Double.parseDouble(e.getAttribute(name));
        }

        private static Map<String, String> tags(Element e) {
            Map<String, String> tags = new LinkedHashMap<>();
            NodeList list = e.getElementsByTagName("tag");
            for (int i = 0; i < list.getLength(); i++) {
                Element t = (Element) list.item(i);
                tags.put(t.getAttribute("k"), t.getAttribute("v"));
            }
            return tags;
        }

        static final class Node {
            final double lat, lon;
            final Map<String, String> tags;

            Node(double lat, double lon, Map<String, String> tags) {
                this.lat = lat;
                this.lon = lon;
                this.tags = tags;
            }
        }

        static final class Way {
            final List<Node> nodes = new ArrayList<>();
            final Map<String, String> tags;

            Way(Map<String, String> tags) {
                this.tags = tags;
            }

            /** {minLat, minLon, maxLat, maxLon} */
            double[] bbox() {
                double[] bb = {90, 180, -90, -180};
                for (Node n : nodes) {
                    bb[0] = Math.min(bb[0], n.lat);
                    bb[1] = Math.min(bb[1], n.lon);
                    bb[2] = Math.max(bb[2], n.lat);
                    bb[3] = Math.max(bb[3], n.lon);
                }
                return bb;
            }
        }
    }

    /** Big-endian fields and the variable byte encodings of the format. */
    private static final class Buf extends ByteArrayOutputStream {
        Buf b(int v) { write(v); return this; }
        Buf s(int v) { return b(v >> 8).b(v); }
        Buf i(int v) { return s(v >>> 16).s(v & 0xffff); }
        Buf l(long v) { return i((int) (v >>> 32)).i((int) v); }

        Buf vu(int v) {
            while ((v & ~0x7f) != 0) {
                b((v & 0x7f) | 0x80);
                v >>>= 7;
            }
            return b(v);
        }

        Buf vs(int v) {
            int abs = Math.abs(v);
            while (abs > 0x3f) {
                b((abs & 0x7f) | 0x80);
                abs >>>= 7;
            }
            return b(abs | (v < 0 ? 0x40 : 0));
        }

        Buf str(String text) {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            vu(bytes.length);
            write(bytes, 0, bytes.length);
            return this;
        }
    }
}
