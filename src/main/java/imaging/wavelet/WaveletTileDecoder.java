/*
 * Rebuilds image data for a tile index by inverse wavelet synthesis, layered over a TileGrid that
 * supplies code blocks and subband trees. Geometry queries are forwarded to the grid, with a
 * subband depth or the current resolution level filled in. prepareLevel records each index's root
 * subband level and clears the cached blocks. prepareBlock then builds the block for an index
 * once: reconstructTile copies leaf code blocks into it and runs reconstructBlock's row and column
 * synthesis at each node within the level limit. Set the resolution level before calling these
 * methods, because both read it.
 */
package imaging.wavelet;

import android.graphics.Point;

public final class WaveletTileDecoder implements WaveletLayout {

	/**
	 * Level offset taken from the decoding parameters.
	 */
	public final int discardLevels;

	/**
	 * The same object as tileGrid, used through its ImageLayout type for forwarded queries.
	 */
	public final ImageLayout tileSource;

	/**
	 * The current resolution level.
	 */
	public int resolutionLevel;

	/**
	 * Component data type (3 for integer, 4 for floating point)
	 */
	public int componentType;

	public final DecodingParams decodingParams;

	/**
	 * The reconstructed block for each index. Entries are
	 * <tt>null</tt> until the block has been reconstructed.
	 */
	public final TileBlock[] tileBlocks;

	public final TileGrid tileGrid;

	/**
	 * Cache of the level of the root subband for each index.
	 */
	public final int[] bandDepths;

	/**
	 * Both caches are sized by the grid's width in tiles, so every index passed below must be
	 * smaller than that width.
	 */
	public WaveletTileDecoder(TileGrid decoder, DecodingParams decodingParams) {
		tileSource = decoder;
		this.decodingParams = decodingParams;

		// Gives the level limit resolutionLevel - discardLevels + root level; for example, max 5,
		// resolution 3 and root level 5 give a limit of 3.
		discardLevels = decodingParams.levels.getMax();

		this.tileGrid = decoder;

		int tw = decoder.getWidthInTiles();

		tileBlocks = new TileBlock[tw];
		bandDepths = new int[tw];

	}

	@Override
	public int getWidthInTiles() {
		return tileSource.getWidthInTiles();
	}

	@Override
	public int getHeightInTiles() {
		return tileSource.getHeightInTiles();
	}

	@Override
	public Point getTileOffset(Point p) {
		return tileSource.getTileOffset(p);
	}

	@Override
	public int getBandWidth(int b) {
		return tileSource.getBandWidth(b);
	}

	/**
	 * Call this before prepareBlock: it fills bandDepths, which reconstructTile reads, and it
	 * nulls the cache so that blocks are rebuilt for the new level.
	 */
	@Override
	public void prepareLevel(int l, int type) {
		tileSource.prepareLevel(l, type);
		int tw = tileGrid.getWidthInTiles();
		int th = tileGrid.getHeightInTiles();

		for (int i = 0; i < tw; i++) {
			SubbandBlock sb = tileGrid.getSubband(th, i);
			bandDepths[i] = sb.level;
		}
		// Deallocate all block data
		if (tileBlocks != null) {
			for (int i = tileBlocks.length - 1; i >= 0; i--) {
				tileBlocks[i] = null;
			}
		}

		// Visit every subband up to the current resolution level
		for (int i = 0; i < tw; i++) {

			SubbandBlock sb = tileGrid.getSubband(th, i);

			// j runs from 0 up to the limit inclusive; j = 0 selects band 0, and each higher j
			// selects bands 1 to 3. For example, a limit of 2 gives seven selections, and a
			// negative limit gives none.
			for (int j = 0; j <= resolutionLevel - discardLevels + sb.level; j++) {
				if (j == 0) {
					sb.selectSubband(0, 0);
				} else {
					sb.selectSubband(j, 1);
					sb.selectSubband(j, 2);
					sb.selectSubband(j, 3);
				}
			}
		}

	}

	@Override
	public int getTileStart(int a) {
		return tileSource.getTileStart(a);
	}

	@Override
	public int getLevelWidth() {
		return tileSource.getLevelWidth(resolutionLevel);
	}

	@Override
	public int getLevelHeight() {
		return tileSource.getLevelHeight(resolutionLevel);
	}

	@Override
	public int getSubbandWidth(int band) {
		int depth = decodingParams.levels.getForComponent(band);
		return tileSource.getSubbandWidth(band, depth);
	}

	@Override
	public int getBandOffset(int band) {
		int th = getHeightInTiles();
		SubbandBlock sb = tileGrid.getSubband(th, band);
		int depth = sb.level;
		return tileSource.getBandOffset(band, depth);
	}

	@Override
	public int getCodeBlockOffset(int y, int x) {
		int depth = tileGrid.getSubband(y, x).level;
		return tileSource.getCodeBlockOffset(y, x, depth);
	}

	@Override
	public int getBandStride(int band) {
		int th = getHeightInTiles();
		SubbandBlock sb = tileGrid.getSubband(th, band);
		int depth = sb.level;
		return tileSource.getBandStride(band, depth);
	}

	@Override
	public int getLevelStride() {
		return tileSource.getLevelStride(resolutionLevel);
	}

	@Override
	public int getCodeBlockSize(int y, int x) {
		int depth = tileGrid.getSubband((y), (x)).level;
		return tileSource.getCodeBlockSize(y, x, depth);
	}

	@Override
	public int getLevelArea() {
		return tileSource.getLevelArea(resolutionLevel);
	}

	@Override
	public int getSubbandHeight(int band) {
		int depth = decodingParams.levels.getForComponent(band);
		return tileSource.getSubbandHeight(band, depth);
	}

	/**
	 * dst is replaced by a new block whenever its data type differs, so callers must use the
	 * returned block.
	 */
	public TileBlock prepareBlock(TileBlock dst, int index) {

		int th = getHeightInTiles();
		// A subband with no horizontal filter is treated as integer data (type 3).
		if(tileGrid.getSubband(th, index).getHorizontalFilter()== null) {
			componentType = 3;
		} else
			componentType = tileGrid.getSubband(th, index).getHorizontalFilter().getDataType();

		// The block is built and reconstructed only on the first request after prepareLevel has
		// cleared the cache.
		if (tileBlocks[index] == null) {
			switch (componentType) {
				case 3:
					tileBlocks[index] = new IntBlock(0, 0,
							getCodeBlockSize(th, index),
									getCodeBlockOffset(th, index));
					break;
				case 4:
					tileBlocks[index] = new FloatBlock(0, 0,
							getCodeBlockSize(th, index),
									getCodeBlockOffset(th, index));

					break;
			}

			// Reconstruct the block from its subband tree
			reconstructTile(tileBlocks[index], tileGrid.getSubband(th, index), index);

			tileGrid.getWidthInTiles();
		}

		// Any type other than 3 gets a FloatBlock that keeps dst's position and size.
		if (dst.getDataType() != componentType) {
			switch (componentType) {
				case 3:
					dst = new IntBlock(dst.x, dst.y, dst.width, dst.height);
					break;
				default:
					dst = new FloatBlock(dst.x, dst.y, dst.width, dst.height);
					break;
			}
		}

		// Share the reconstructed data
		dst.setData(tileBlocks[index].getData());

		// Set the block origin in the data array
		dst.offset = dst.x + (tileBlocks[index].width * dst.y);
		// With the offset above, this maps dst's (x, y) row-major into the shared array; for
		// example, width 64, x 8 and y 2 give offset 136.
		dst.scanWidth = tileBlocks[index].width;
		dst.progressive = false;

		return dst;
	}

	/**
	 * Only negative values are rejected, and the cache is left as it is; prepareLevel rebuilds the
	 * caches for the new level.
	 */
	public void setResolutionLevel(int val) {
		if (val < 0) {
			throw new IllegalArgumentException(
					"Resolution level index cannot be negative.");
		}
		resolutionLevel = val;
	}

	/**
	 * Inverse-transforms the node's area of dest in place, first by rows and then by columns,
	 * through a scratch buffer as long as the longer side.
	 */
	public final void reconstructBlock(TileBlock dest, SubbandBlock sb) {
		if (sb.width == 0 || sb.height == 0)
			return;
		Object input = dest.getData();
		Object buffer = null;
		int x0 = sb.originX;
		int y0 = sb.originY;
		int w = sb.width;
		int h = sb.height;

		// Horizontal reconstruction

		switch (sb.getHorizontalFilter().getDataType()) {
			case 3:
				buffer = new int[Math.max(w, h)];
				break;
			case 4:
				buffer = new float[Math.max(w, h)];
				break;
		}

		if (buffer == null) {
			throw new NullPointerException("buf == null");
		}

		// k points at each row of the node inside dest; the row is copied out first so that
		// synthesis can write back over it.
		for (int i = y0 - dest.y, k = (i * dest.width) + x0 - dest.x; i < y0
				+ h - dest.y; i++, k += dest.width) {
			System.arraycopy(input, k, buffer, 0, w);
			// The parity of the canvas position decides which half comes first. For w = 7, an even
			// position gives 4 low then 3 high samples, and an odd position gives 3 high then 4
			// low.
			if (sb.canvasX % 2 == 0)
				sb.hFilter.synthesizeLowFirst(buffer, 0, (w + 1) / 2, 1, buffer, (w + 1) / 2, w / 2, 1, input, k, 1);
			else
				sb.hFilter.synthesizeHighFirst(buffer, 0, (w) / 2, 1, buffer, (w) / 2, (w + 1) / 2, 1,
						input, k, 1);
		}
		// Vertical reconstruction

		int ulx = x0 - dest.x;
		int uly = y0 - dest.y;
		int idx = (uly * dest.width) + ulx;
		int type = sb.getVerticalFilter().getDataType();

		switch (type) {
			case 3:
				int in[] = (int[]) input;
				if (!(buffer instanceof int[])) {
					throw new ClassCastException(
							"buf not an instance of int[]");
				}
				int [] bufferint = (int[]) buffer;

				// Each column is gathered into the buffer using dest.width as stride, then
				// synthesized back at idx, which moves one column per pass; the parity of canvasY
				// picks the order, as it does for rows.
				if (sb.canvasY % 2 == 0) {
					for (int i = 0; i < w; i++) {
						for (int j = h-1, k=idx + dest.width*(h-1); j >=0; k-=dest.width, j--)
							bufferint[j] = in[k];
						sb.vFilter.synthesizeLowFirst(buffer, 0, (h + 1) / 2, 1, buffer, (h + 1) / 2,
								(h) / 2, 1, input, idx++, dest.width);
					}

				} else {
					for (int i = 0; i < w; i++) {
						for (int j = h-1, k=idx + dest.width*(h-1); j >=0; k-=dest.width, j--)
							bufferint[j] = in[k];
						sb.vFilter.synthesizeHighFirst(buffer, 0, (h) / 2, 1, buffer, (h) / 2, (h + 1) / 2, 1, input, idx++, dest.width);
					}

				}

				break;
			case 4:
				float fn[] = (float[]) input;
				if (!(buffer instanceof float[])) {
					throw new ClassCastException(
							"buf not an instance of int[]");
				}
				float [] floatB = (float[]) buffer;

				if (sb.canvasY % 2 == 0) {
					for (int i = 0; i < w; i++) {
						for (int j = h-1, k=idx + dest.width*(h-1); j >=0; j--, k-=dest.width)
							floatB[j] = fn[k];
						sb.vFilter.synthesizeLowFirst(buffer, 0, (h + 1) / 2, 1, buffer, (h + 1) / 2,
								(h) / 2, 1, input, idx++, dest.width);
					}

				} else {
					for (int i = 0; i < w; i++) {
						for (int j = h-1, k=idx + dest.width*(h-1); j >=0; j--, k-=dest.width)
							floatB[j] = fn[k];
						sb.vFilter.synthesizeHighFirst(buffer, 0, (h) / 2, 1, buffer, (h) / 2, (h + 1) / 2, 1, input, idx++, dest.width);
					}

				}

				break;

			default:

				break;
		}
	}

	/**
	 * Walks the subband tree depth-first. A leaf copies each code block into dest at its (x, y). A
	 * node always rebuilds its low-low child, but rebuilds the other children and runs its own
	 * synthesis only within the level limit.
	 */
	public final void reconstructTile(TileBlock dest, SubbandBlock sb, int t) {
		if (!sb.isNode) {
			if (sb.width == 0 || sb.height == 0)
				return;

			TileBlock sbb;
			if (componentType == 3) {
				sbb = new IntBlock();
			} else
				sbb = new FloatBlock();

			Point numCblk = sb.codeBlockCount;
			Object input = dest.getData();
			for (int i = 0; i < numCblk.y; i++) {
				for (int j = 0; j < numCblk.x; j++) {
					sbb = this.tileGrid.getCodeBlock(t, i, j, sb, sbb);
					Object srcData = sbb.getData();
					// Rows are read from sbb.offset using its scanWidth as stride and written into
					// rows of width dest.width.
					for (int k = sbb.height - 1; k >= 0; k--) {
						System.arraycopy(srcData, sbb.offset + (k * sbb.scanWidth), input,
								(((k + sbb.y) * dest.width) + sbb.x), sbb.width);
					}
				}
			}
		} else {
			reconstructTile(dest, sb.getLowLow(), t);
			// For example, resolution 1, discard 3 and root level 3 give a limit of 1, so a
			// level-2 node keeps only its low-low part.
			if (sb.level <= resolutionLevel - discardLevels + bandDepths[t]) {
				reconstructTile(dest, sb.getHighLow(), t);

				reconstructTile(dest, sb.getLowHigh(), t);
				reconstructTile(dest, sb.getHighHigh(), t);

				reconstructBlock(dest, sb);
			}
		}
	}
}
