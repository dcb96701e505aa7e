/*
 * Locates an Aztec symbol in a binarized image and turns it into a BarcodeResult with metadata.
 * The two-argument decode runs the detector and decoder with detect(false), and if that gives no
 * decoded result, runs them again with detect(true). When both attempts fail, the exceptions from
 * the first attempt take precedence. The one-argument decode passes null hints. The result carries
 * the corner points of the attempt that decoded, the AZTEC format, the current time, byte segments
 * and error correction level when present, and a symbology identifier.
 */
package app.barcode.aztec;

import geometry.BarcodeFormat;
import geometry.BarcodeReader2;
import geometry.BarcodeResult;
import geometry.BinaryBitmap;
import geometry.DecodeHintType;
import geometry.FormatException2;
import geometry.NotFoundException;
import geometry.Point2D;
import geometry.ResultMetadataType;

import decoder.AztecDecoder;
import detector.AztecDetector;
import common.DecoderResult;

import java.util.List;
import java.util.Map;

public final class AztecReader implements BarcodeReader2{

    /**
     * Locates and decodes an Aztec code in an image.
     *
     * @return the decoded result
     */
    @Override
    public BarcodeResult decode(BinaryBitmap image, Map hints) throws NotFoundException, FormatException2 {
        // One detector over the image's black matrix is reused for both attempts.
        AztecDetector detector = new AztecDetector(image.getBlackMatrix());
        Point2D[] points = null;
        DecoderResult decoderResult = null;
        // These exceptions are recorded rather than thrown so the second attempt can still run.
        NotFoundException notFoundException = null;
        FormatException2 formatException = null;
        try {
            AztecDetectorResult detectorResult = detector.detect(false);
            points = detectorResult.getPoints();
            decoderResult = new AztecDecoder().decode(detectorResult);
        } catch (NotFoundException e) {
            notFoundException = e;
        } catch (FormatException2 e) {
            formatException = e;
        }
        // decoderResult is still null here whenever the first attempt threw.
        if (decoderResult == null) {
            // in case compact mode was incorrectly guessed, try the opposite
            try {
                AztecDetectorResult detectorResult = detector.detect(true);
                // points is overwritten so the result reports the corners from the attempt that
                // decoded.
                points = detectorResult.getPoints();
                decoderResult = new AztecDecoder().decode(detectorResult);
            } catch (NotFoundException | FormatException2 e2) {
                // If both attempts fail, a first-attempt NotFoundException is thrown first, then a
                // first-attempt FormatException2; e2 is thrown only when the first attempt
                // recorded neither.
                if (notFoundException != null) {
                    throw notFoundException;
                }
                if (formatException != null) {
                    throw formatException;
                }
                throw e2;
            }
        }
        if (hints != null) {
            android.support.v4.media.session.b_2.a(hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK));
        }
        BarcodeResult result = new BarcodeResult(decoderResult.getText(),
                decoderResult.getRawBytes(),
                decoderResult.getNumBits(),
                points,
                BarcodeFormat.AZTEC,
                System.currentTimeMillis());
        List<byte[]> byteSegments = decoderResult.getByteSegments();
        if (byteSegments != null) {
            result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = decoderResult.getECLevel();
        if (ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        // A modifier of 0, for example, gives the identifier "]z0".
        String identifier = "]z" + decoderResult.getSymbologyModifier();
        result.putMetadata(ResultMetadataType.SYMBOLOGY_IDENTIFIER, identifier);
        return result;
    }

    /**
     * Locates and decodes a barcode in an image.
     *
     * @return the decoded result
     */
    @Override
    public BarcodeResult decode(BinaryBitmap image) throws NotFoundException, FormatException2 {
        // Passing null hints skips the hints branch in the full decode.
        return decode(image, null);
    }

}
