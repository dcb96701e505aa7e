/*
 * Reads the top-level animation JSON object into an AnimationOptions instance. parse walks the
 * root keys, keeps size and frame numbers in locals, and hands the layers, assets, fonts, chars
 * and markers arrays to the static helpers, which fill collections created in parse. The layer and
 * asset helpers pass the same AnimationOptions to LayerParser while it is still uninitialized.
 * init is called only once the whole object has been read, with the scaled bounds and every
 * collection. Each key table gives the index that its selectName switch cases match on.
 */
package app.animation.parse;

import android.graphics.Rect;

import app.animation.AnimationOptions;
import app.animation.AssetInfo;
import app.collection.IntKeyedMap;
import app.collection.LongKeyedMap;
import app.json.JsonReader;
import app.layer.Layer;
import app.render.FontEntry;
import app.render.TextLayoutKey;
import app.render.TextMetrics;
import app.util.DisplayUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CompositionParser {

    /**
     * The switch cases in parse rely on this position order, so index 6 is layers and index 10 is
     * markers; inserting a name shifts every later case.
     */
    public static final JsonReader.JsonNames COMPOSITION_KEYS =
        JsonReader.JsonNames.of("w", "h", "ip", "op", "fr", "v", "layers", "assets", "fonts", "chars", "markers");

    /**
     * Keys of one entry in the assets array, read by parsePrecompAssets; whether p is present
     * decides if the entry becomes an AssetInfo or a layer list.
     */
    public static final JsonReader.JsonNames LAYER_KEYS =
        JsonReader.JsonNames.of("id", "layers", "w", "h", "p", "u");

    /**
     * Keys of one marker object: cm gives the comment, tm the start and dr the duration passed to
     * TextMetrics.
     */
    public static final JsonReader.JsonNames MARKER_KEYS =
        JsonReader.JsonNames.of("cm", "tm", "dr");

    public static final JsonReader.JsonNames LIST_KEYS =
        JsonReader.JsonNames.of("list");

    /**
     * Expects the reader to be positioned before the root object. Keys may come in any order,
     * because every value lands in a local or a collection and nothing is built until the loop
     * ends. Absent keys leave their value at zero or their collection empty.
     */
    public static AnimationOptions parse(final JsonReader reader) throws IOException {

        // The display scale is applied only to the pixel bounds, not to the frame values.
        float scale = DisplayUtils.getScale();

        final LongKeyedMap layerMap = new LongKeyedMap();
        final List<Layer> layers = new ArrayList<>();
        final Map<String, List<Layer>> precompLayers = new HashMap<>();
        final Map<String, AssetInfo> precomps = new HashMap<>();
        final Map<String, FontEntry> fonts = new HashMap<>();
        final List<TextMetrics> markers = new ArrayList<>();
        final IntKeyedMap charMap = new IntKeyedMap();

        final AnimationOptions composition = new AnimationOptions();
        reader.beginObject();
        float startFrame = 0, endFrame = 0, frameRate = 0;
        int layerWidth = 0, layerHeight = 0;
        while (reader.hasNext()) {
            switch (reader.selectName(COMPOSITION_KEYS)) {
                case 0:
                    layerWidth = reader.nextInt();
                    break;
                case 1:
                    layerHeight = reader.nextInt();
                    break;
                case 2:
                    startFrame = (float) reader.nextDouble();
                    break;
                case 3:
                    // The stored end frame sits just below op, so an op of 60 becomes 59.99.
                    endFrame = (float) reader.nextDouble() - 0.01f;
                    break;
                case 4:
                    frameRate = (float) reader.nextDouble();
                    break;
                case 5:
                    // Version is read but not used
                    reader.nextString();
                    break;
                case 6:
                    parseLayers(reader, composition, layers, layerMap);
                    break;
                case 7:
                    parsePrecompAssets(reader, composition, precompLayers, precomps);
                    break;
                case 8:
                    parseCharacters(reader, fonts);
                    break;
                case 9:
                    parseLayerMap(reader, composition, charMap);
                    break;
                case 10:
                    parseMarkers(reader, markers);
                    break;
                // For unlisted keys both the name and the value are skipped, so the loop resumes
                // at the next key.
                default:
                    reader.skipName();
                    reader.skipValue();
            }
        }

        // Bounds are the width and height multiplied by the scale and truncated: w 400 at scale
        // 2.5 gives 1000, and w 401 at scale 1.5 gives 601 rather than 601.5.
        final Rect bounds = new Rect(0, 0, (int)(layerWidth * scale), (int)(layerHeight * scale));
        // This runs only after the whole object is consumed, so layers parsed earlier saw an
        // AnimationOptions without bounds or frame range.
        composition.init(bounds, startFrame, endFrame, frameRate, layers, layerMap, precompLayers, precomps, charMap, fonts, markers);
        return composition;
    }

    /**
     * Each array entry gets its own layer list and id map. An entry with a p value becomes an
     * AssetInfo stored under its getId(). Any other entry stores its parsed layers under its id
     * value, which stays null when the entry has no id. A later entry with the same key replaces
     * the earlier one in either HashMap.
     */
    public static void parsePrecompAssets(
        final JsonReader p_Reader, final AnimationOptions p_Options, final Map<String, List<Layer>> p_PrecompLayers, final Map<String, AssetInfo> p_Precomps)
        throws IOException {
        p_Reader.beginArray();
        while (p_Reader.hasNext()) {
            final List<Layer> l_Layers   = new ArrayList<>();
            final LongKeyedMap l_LayerMap = new LongKeyedMap();
            p_Reader.beginObject();

            AssetInfo l_Precomp   = null;
            String refId = null,
                   zipId = null,
                   zipName   = null;
            int    l_Width    = 0,
                   l_Height   = 0;
            while (p_Reader.hasNext()) {
                switch (p_Reader.selectName(LAYER_KEYS)) {
                    case 0:
                        refId = p_Reader.nextString();
                        break;
                    case 1:
                        // Nested layers go through the same LayerParser as top-level ones and fill
                        // only this entry's local list and map.
                        p_Reader.beginArray();
                        while (p_Reader.hasNext()) {
                            final Layer l_Layer = LayerParser.parse(p_Reader, p_Options);
                            l_LayerMap.put(l_Layer.getId(), l_Layer);
                            l_Layers.add(l_Layer);
                        }
                        p_Reader.endArray();
                        break;
                    case 2:
                        l_Width = p_Reader.nextInt();
                        break;
                    case 3:
                        l_Height = p_Reader.nextInt();
                        break;
                    case 4:
                        zipId = p_Reader.nextString();
                        break;
                    case 5:
                        zipName = p_Reader.nextString();
                        break;
                    default:
                        p_Reader.skipName();
                        p_Reader.skipValue();
                }
            }
            p_Reader.endObject();

            if (zipId != null) {
                l_Precomp = new AssetInfo(l_Width, l_Height, refId, zipId, zipName);
                p_Precomps.put(l_Precomp.getId(), l_Precomp);
            } else {
                p_PrecompLayers.put(refId, l_Layers);
            }
        }
        p_Reader.endArray();
    }

    /**
     * Each parsed TextLayoutKey is stored under its hashCode, so lookups must compute the same
     * hash; two entries with equal hash codes are put under the same key.
     */
    public static void parseLayerMap(final JsonReader p_Reader, final AnimationOptions p_Options, final IntKeyedMap p_CharMap) throws IOException {
        p_Reader.beginArray();
        while (p_Reader.hasNext()) {
            final TextLayoutKey l_Char = TextLayoutKeyParser.parse(p_Reader, p_Options);
            p_CharMap.put(l_Char.hashCode(), l_Char);
        }
        p_Reader.endArray();
    }

    /**
     * Reads an object whose list array holds font entries. Each FontEntry is keyed by getStyle(),
     * so a later font with the same style replaces the earlier one in the HashMap. Other keys in
     * the object are skipped.
     */
    public static void parseCharacters(final JsonReader p_Reader, final Map<String, FontEntry> p_Fonts) throws IOException {
        p_Reader.beginObject();
        while (p_Reader.hasNext()) {
            switch(p_Reader.selectName(LIST_KEYS)) {
                case 0:
                    p_Reader.beginArray();
                    while (p_Reader.hasNext()) {
                        final FontEntry font = StringUtils.parseFont(p_Reader);
                        p_Fonts.put(font.getStyle(), font);
                    }
                    p_Reader.endArray();
                    break;
                default:
                    p_Reader.skipName();
                    p_Reader.skipValue();
            }
        }
        p_Reader.endObject();
    }

    /**
     * Each layer goes into the list, which keeps file order, and into the id map for lookup by id.
     */
    public static void parseLayers(final JsonReader p_Reader, final AnimationOptions p_Options, List<Layer> p_Layers, LongKeyedMap p_LayerMap) throws IOException {
        p_Reader.beginArray();
        while (p_Reader.hasNext()) {
            Layer l_Layer = LayerParser.parse(p_Reader, p_Options);
            p_Layers.add(l_Layer);
            p_LayerMap.put(l_Layer.getId(), l_Layer);
        }
        p_Reader.endArray();
    }

    /**
     * Each marker object yields one TextMetrics. A missing cm leaves the comment null, and a
     * missing tm or dr leaves that value 0.
     */
    public static void parseMarkers(final JsonReader p_Reader, final List<TextMetrics> p_Markers) throws IOException {
        p_Reader.beginArray();
        while (p_Reader.hasNext()) {
            String comment = null;
            p_Reader.beginObject();
            float startValue = 0, durationValue = 0;
            while (p_Reader.hasNext()) {
                switch (p_Reader.selectName(MARKER_KEYS)) {
                    case 0:
                        comment = p_Reader.nextString();
                        break;
                    case 1:
                        startValue = (float) p_Reader.nextDouble();
                        break;
                    case 2:
                        durationValue = (float) p_Reader.nextDouble();
                        break;
                    default:
                        p_Reader.skipName();
                        p_Reader.skipValue();
                }
            }
            p_Reader.endObject();
            p_Markers.add(new TextMetrics(comment, startValue, durationValue));
        }
        p_Reader.endArray();
    }

}
