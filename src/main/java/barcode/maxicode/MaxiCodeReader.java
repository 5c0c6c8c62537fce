/*
 * Reads a MaxiCode symbol from a bitmap, but only when the caller passes the PURE_BARCODE hint.
 * The bitmap's black matrix is sampled onto a fixed 30 by 33 grid, which MaxiCodeDecoder turns
 * into text and raw bytes. The reader wraps these in a Result with no location points and, when
 * present, an error-correction-level metadata entry.
 */
package barcode.maxicode;

import maxicodedecoder.MaxiCodeDecoder;

import java.util.Map;

import barcode.BarcodeFormat;
import barcode.BinaryBitmap;
import barcode.ChecksumException;
import barcode.CoordinateException;
import barcode.DecodeHintType;
import barcode.NotFoundException;
import barcode.Point2;
import barcode.Reader;
import barcode.Result;
import barcode.ResultMetadataType;

import common.DecoderResult;
import common.GridProjection;

public final class MaxiCodeReader implements Reader {

    /**
     * A shared empty array, passed as the result points because this reader reports no symbol
     * location.
     */
    private static final Point2[] NO_POINTS = new Point2[0];

    private final MaxiCodeDecoder decoder = new MaxiCodeDecoder();

    @Override
    public Result decode(BinaryBitmap image) throws ChecksumException, CoordinateException, NotFoundException {
        return decode(image, null);
    }

    @Override
    public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints)
            throws ChecksumException, CoordinateException, NotFoundException {

        // Only the presence of the hint key is checked, not its value, so null hints or a missing
        // key fail at once.
        if (hints == null || !hints.containsKey(DecodeHintType.PURE_BARCODE)) {
            throw CoordinateException.getInstance();
        }

        GridProjection bits = sampleGrid(image.getBlackMatrix());

        DecoderResult decoderResult = decoder.decode(bits, hints);
        Result result = new Result(decoderResult.getText(),
                decoderResult.getRawBytes(),
                NO_POINTS,
                BarcodeFormat.MAXICODE);

        String ecLevel = decoderResult.getECLevel();
        if (ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }

        return result;
    }

    @Override
    public void reset() {
        // do nothing
    }

    /**
     * Maps the rectangle enclosing the set pixels onto 30 columns and 33 rows, reading one pixel
     * near the centre of each cell.
     */
    private static GridProjection sampleGrid(GridProjection image) throws CoordinateException {
        int[] enclosingRectangle = image.getEnclosingRectangle();
        if (enclosingRectangle == null) {  // image is empty
            throw CoordinateException.getInstance();
        }

        int left = enclosingRectangle[0];
        int top = enclosingRectangle[1];
        int width = enclosingRectangle[2];
        int height = enclosingRectangle[3];

        GridProjection bits = new GridProjection(30, 33);

        for (int y = 0; y < 33; y++) {
            // For example, with top 10 and height 66, row 0 reads pixel row 11 and row 32 reads 10
            // + (2112 + 33) / 33 = 75, which is the last row of the rectangle.
            int iy = top + (y * height + height / 2) / 33;
            for (int x = 0; x < 30; x++) {
                // Odd rows are shifted by half a module.
                int ix = Math.min(left + width - 1,
                        left + (x * width + width / 2 + (y & 0x01) * width / 2) / 30);
                if (image.get(ix, iy)) {
                    bits.set(x, y);
                }
            }
        }
        return bits;
    }
}
