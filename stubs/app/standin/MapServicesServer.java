// Stand-in: map tile server, OSRM route service and Google Directions service on 127.0.0.1 (ephemeral port); not part of the product.
package app.standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * GET /tiles/Z/X/Y.png answers a 256x256 PNG tile (404 outside the tile grid of zoom Z).
 * GET /wms?service=WMS&request=GetMap&bbox=..&... answers the same PNG (400 without request=GetMap and a bbox).
 * GET /route/v1/MODE/lon,lat;lon,lat... answers an OSRM v1 route through the given points (encoded
 * polyline, straight-line distance in metres, duration at 10 m/s); fewer than two points give
 * code "NoRoute".
 * GET /maps/api/directions/json?origin=lat,lng&destination=lat,lng[&waypoints=a|b]&key=K answers
 * status OK with the overview polyline through origin, waypoints and destination; an empty key
 * gives REQUEST_DENIED.
 */
public final class MapServicesServer extends StandInHttpServer {
    public final byte[] tile;

    public MapServicesServer() throws IOException {
        super();
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 256; y++) {
            for (int x = 0; x < 256; x++) {
                image.setRGB(x, y, 0x33aa55);
            }
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ImageIO.write(image, "png", os);
        tile = os.toByteArray();
    }

    @Override
    protected Response handle(Request request) {
        String[] parts = request.path.split("/");
        if (request.path.startsWith("/tiles/") && parts.length == 5) {
            int z = Integer.parseInt(parts[2]);
            int x = Integer.parseInt(parts[3]);
            int y = Integer.parseInt(parts[4].replace(".png", ""));
            if (x < 0 || y < 0 || x >= (1 << z) || y >= (1 << z)) {
                return new Response(404, "text/plain", "No tile");
            }
            return new Response(200, "image/png", tile);
        }
        if (request.path.equals("/wms")) {
            Map<String, String> query = query(request.query);
            if (!"GetMap".equals(query.get("request")) || !query.containsKey("bbox")) {
                return new Response(400, "text/plain", "Bad WMS request");
            }
            return new Response(200, "image/png", tile);
        }
        if (request.path.startsWith("/route/v1/") && parts.length == 5) {
            List<double[]> points = new ArrayList<>();
            for (String pair : parts[4].split(";")) {
                String[] lonLat = pair.split(",");
                if (lonLat.length == 2) {
                    points.add(new double[]{Double.parseDouble(lonLat[1]), Double.parseDouble(lonLat[0])});
                }
            }
            if (points.size() < 2) {
                return new Response(200, "application/json", "{\"code\":\"NoRoute\",\"routes\":[]}");
            }
            double distance = length(points);
            return new Response(200, "application/json", String.format(Locale.US,
                    "{\"code\":\"Ok\",\"routes\":[{\"geometry\":\"%s\",\"distance\":%.1f,\"duration\":%.1f}]}",
                    encode(points).replace("\\", "\\\\"), distance, distance / 10));
        }
        if (request.path.equals("/maps/api/directions/json")) {
            Map<String, String> query = query(request.query);
            if (query.getOrDefault("key", "").isEmpty()) {
                return new Response(200, "application/json", "{\"status\":\"REQUEST_DENIED\",\"routes\":[]}");
            }
            List<double[]> points = new ArrayList<>();
            points.add(latLng(query.get("origin")));
            if (query.containsKey("waypoints")) {
                for (String stop : query.get("waypoints").split("\\|")) {
                    points.add(latLng(stop));
                }
            }
            points.add(latLng(query.get("destination")));
            return new Response(200, "application/json", "{\"status\":\"OK\",\"routes\":[{\"overview_polyline\":{\"points\":\""
                    + encode(points).replace("\\", "\\\\") + "\"}}]}");
        }
        return new Response(404, "text/plain", "Not found");
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                map.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    static double[] latLng(String text) {
        String[] parts = text.split(",");
        return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }

    static double length(List<double[]> points) {
        double metres = 0;
        for (int i = 1; i < points.size(); i++) {
            double lat1 = Math.toRadians(points.get(i - 1)[0]), lat2 = Math.toRadians(points.get(i)[0]);
            double dLat = lat2 - lat1, dLon = Math.toRadians(points.get(i)[1] - points.get(i - 1)[1]);
            double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
            metres += 2 * 6371008.8 * Math.asin(Math.sqrt(a));
        }
        return metres;
    }

    /** Encoded Polyline Algorithm Format, 5 decimals. */
    static String encode(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(sb, lat - lastLat);
            encodeValue(sb, lng - lastLng);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    static void encodeValue(StringBuilder sb, long value) {
        value = value < 0 ? ~(value << 1) : value << 1;
        while (value >= 0x20) {
            sb.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        sb.append((char) (value + 63));
    }
}
