package com.pelvera.android.script.events;

import android.text.TextUtils;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;

import org.mozilla.javascript.NativeArray;

/** JSDoc
 * Arguments for event onLicensePlateScanned.
 *
 * @package events
 */
@ScriptAllowed
public final class EventOnLicensePlateScanned {
    /** JSDoc
     * The scanned string representing the license plate.
     */

    @ScriptAllowed
    public String plate;

    /** JSDoc
     * A mean confidence that characters in the predicted string
     * belong to the plate.
     */

    @ScriptAllowed
    public int meanConfidence;

    /** JSDoc
     * The confidence for each predicted character.
     */

    @ScriptAllowed
    public NativeArray perCharacterConfidence;

    /** JSDoc
     * Country code of the estimated country.
     */

    @ScriptAllowed
    public String countryCode;

    /** JSDoc
     * A score for the country prediction.
     */

    @ScriptAllowed
    public int estimatedCountryCodeConfidence;

    /** JSDoc
     * Bounding box coordinates of the license plate.
     */

    @ScriptAllowed
    public NativeArray boundingBoxCoordinates;

    /** JSDoc
     * Object associated with the event.
     * @field
     */

    @ScriptAllowed
    public IXoneObject objItem;

    /** JSDoc
     * Target (like a control id or a data object) associated with
     * the event.
     *
     * @field
     */

    @ScriptAllowed
    public String target;

    /**
     * This class does not extend EventParamObject; callers fill the public fields directly. Empty
     * target, plate and country are omitted, while both confidence scores are always printed and
     * show 0 when unset.
     */
    @Override
    public String toString() {
        StringBuilder sbOut = new StringBuilder();

        sbOut.append("onLicensePlateScanned event.");

        if(!TextUtils.isEmpty(target))
            sbOut.append("\nTarget: ").append(target);

        if(objItem != null)
            sbOut.append("\nData object: ").append(objItem);

        if(!TextUtils.isEmpty(plate))
            sbOut.append("\nLicense plate: ").append(plate);

        sbOut.append("\nMean confidence: ").append(meanConfidence);

        // Null elements are skipped. For example, confidences 90, 85 and 77 print as "[90,85,77]".
        if(perCharacterConfidence != null) {
            sbOut.append("\nPer character confidence: [");

            int size = perCharacterConfidence.size();
            int start = sbOut.length();

            for(int i = 0; i < size; i++) {
                Object element = perCharacterConfidence.get(i);

                if(element == null)
                    continue;

                if(sbOut.length() != start)
                    sbOut.append(',');

                sbOut.append(element);
            }

            sbOut.append(']');
        }

        // Uses the same format as the per-character list; a null array leaves the whole line out.
        if(boundingBoxCoordinates != null) {
            sbOut.append("\nBounding box coordinates: [");

            int size = boundingBoxCoordinates.size();
            int start = sbOut.length();

            for(int i = 0; i < size; i++) {
                Object element = boundingBoxCoordinates.get(i);

                if(element == null)
                    continue;

                if(sbOut.length() != start)
                    sbOut.append(',');

                sbOut.append(element);
            }

            sbOut.append(']');
        }

        if(!TextUtils.isEmpty(countryCode))
            sbOut.append("\nCountry code: ").append(countryCode);

        sbOut.append("\nEstimated country code confidence: ").append(estimatedCountryCodeConfidence);

        return sbOut.toString();
    }
}
