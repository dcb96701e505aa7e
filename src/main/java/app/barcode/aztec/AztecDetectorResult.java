package app.barcode.aztec;

import geometry.Point2D;

import common.BitMatrix;
import common.DetectorResult;

/**
 * A specific {@link DetectorResult} that also exposes the number of layers, the number of
 * data blocks and whether it is compact.
 */
public final class AztecDetectorResult extends DetectorResult {

    /**
     * Exposed both as public final fields and through the getters below, which return the same
     * values.
     */
    public final boolean compact;
    public final int nbDatablocks;
    public final int nbLayers;

    public AztecDetectorResult(BitMatrix bits,
                               Point2D[] points,
                               boolean compact,
                               int nbDatablocks,
                               int nbLayers) {
        super(bits, points);
        this.compact = compact;
        this.nbDatablocks = nbDatablocks;
        this.nbLayers = nbLayers;
    }

    public int getDataBlocks() {
        return nbDatablocks;
    }

    public int getLayers() {
        return nbLayers;
    }

    public boolean isCompact() {
        return compact;
    }

}
