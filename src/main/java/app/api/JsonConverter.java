package app.api;

import android.text.TextUtils;

import app.util.ValueUtils;

/**
 * Converts Xone objects and collections to JSON
 */
public abstract class JsonConverter {
    /***
     * Get json object from Xone entity
     *
     * @param xoneEntity Xone entity to convert
     * @return Json representation
     */
    public static org.json.JSONObject toJsonObject(final com.pelvera.interfaces.IXoneObject xoneEntity) {
        if (xoneEntity == null) {
            return null;
        }

        try {
            String sField;
            final org.json.JSONObject oResult = new org.json.JSONObject();
            final int nCount = xoneEntity.getOwnerCollection().getPropertyCount();

            for (int i = 0; i < nCount; i++) {
                sField = xoneEntity.getOwnerCollection().PropertyName(i);
                String type = xoneEntity.FieldPropertyValue(sField, "type");

                // A missing type is treated as "T".
                if (TextUtils.isEmpty(type)) {
                    type = "T";
                }

                // serialize defaults to true; types starting with "B" are never written.
                if (ValueUtils.parseBoolean(xoneEntity.FieldPropertyValue(sField, "serialize"), true) && !type.startsWith("B")) {
                    if ("Z".equals(type)) {
                        // "Z" fields serialize the collection named by their contents property as
                        // a nested array.
                        oResult.put(sField, toJsonArray(xoneEntity.Contents(xoneEntity.FieldPropertyValue(sField, "contents"))));
                    } else if (type.startsWith("D")) {
                        oResult.put(sField, ValueUtils.formatDate(xoneEntity.get(sField)));
                    } else {
                        oResult.put(sField, xoneEntity.get(sField));
                    }
                }
            }

            return oResult;
        } catch (Exception e) {
            // Any failure yields null, which toJsonString turns into "" and toJsonArray puts in as
            // an element.
            e.printStackTrace();
            return null;
        }
    }

    /***
     * Get json string from Xone entity
     *
     * @param xoneEntity Xone entity to convert
     * @return Json string representation
     */
    public static String toJsonString(final com.pelvera.interfaces.IXoneObject xoneEntity) {
        final org.json.JSONObject oJSON = toJsonObject(xoneEntity);

        return oJSON == null ? "" : oJSON.toString();
    }

    /***
     * Get json array from Xone Collection
     *
     * @param xoneCollection Xone collection to convert
     * @return Json representation
     */
    public static org.json.JSONArray toJsonArray(com.pelvera.interfaces.IXoneCollection xoneCollection) {
        if (xoneCollection == null) {
            return null;
        }

        try {
            final org.json.JSONArray oResult = new org.json.JSONArray();

            // getCount() is read on every pass, so a changing collection changes the number of
            // elements written.
            for (int i = 0; i < xoneCollection.getCount(); i++) {
                oResult.put(toJsonObject(xoneCollection.get(i)));
            }

            return oResult;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
