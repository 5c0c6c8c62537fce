/*
 * Reads a Data Matrix symbol from a binary image. With the PURE_BARCODE hint it samples the black
 * matrix directly, assuming an unrotated symbol that fills its bounding box, and reports no
 * points. Otherwise a MatrixDetector finds the symbol and supplies both bits and result points.
 * The decoder turns the bits into text and raw bytes, and byte segments and error correction level
 * are added as metadata only when present.
 */
package datamatrix;

import java.util.List;
import java.util.Map;

import barcode.BarcodeReader;
import barcode.BaseMapView;
import barcode.BinaryImage;
import barcode.ChecksumException;
import barcode.CoordinateException;
import barcode.Point2;
import barcode.ResultMetaKey;
import barcode.SimpleRtspClient;
import barcode.SymbolFormat;
import barcode.UrlTypes;

import decoding.ProgressEvent;

import detection.MatrixDetector;

import matrix.DecodeResult;
import matrix.DetectResult;
import matrix.GridProjection;

public final class DataMatrixReader implements BarcodeReader {

  /**
   * Shared empty array used as the points of every pure-barcode result.
   */
  private static final Point2[] NO_DECODERS = new Point2[0];

  private final ProgressEvent decoder = new ProgressEvent();

  @Override
  public UrlTypes decode(BinaryImage image)
      throws ChecksumException, CoordinateException, SimpleRtspClient {
    return decode(image, null);
  }

  @Override
  public UrlTypes decode(BinaryImage image, Map<BaseMapView,?> hints)
      throws ChecksumException, CoordinateException, SimpleRtspClient {

    DecodeResult decoderResults;
    Point2[] points;
    // Only the presence of the key matters; its value is ignored.
    if (hints != null && hints.containsKey(BaseMapView.PURE_BARCODE)) {
      GridProjection bits = detect(image.getBlackMatrix());
      decoderResults = decoder.decode(bits);
      points = NO_DECODERS;
    } else {
      DetectResult projection = new MatrixDetector(image.getBlackMatrix()).detect();
      decoderResults = decoder.decode(projection.getBits());
      points = projection.getPoints();
    }

    UrlTypes result = new UrlTypes(decoderResults.getText(), decoderResults.getRawBytes(), points,
        SymbolFormat.DATA_MATRIX);
    List<byte[]> byteSegments = decoderResults.getByteSegments();
    if (byteSegments != null) {
      result.putMetadata(ResultMetaKey.BYTE_SEGMENTS, byteSegments);
    }
    String ecLevel = decoderResults.getEcLevel();
    if (ecLevel != null) {
      result.putMetadata(ResultMetaKey.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    return result;
  }

  /**
   * Nothing to clear: the decoder is the only instance field.
   */
  @Override
  public void reset() { }

  // Samples a pure, unrotated barcode image module by module
  private static GridProjection detect(GridProjection image) throws CoordinateException {

    int[] leftTopBlack = image.getTopLeftOnBit();
    int[] rightBottomBlack = image.getBottomRightOnBit();
    if (leftTopBlack == null || rightBottomBlack == null) {
      throw CoordinateException.getInstance();
    }

    int moduleSize = moduleSize(leftTopBlack, image);

    int top = leftTopBlack[1];
    int bottom = rightBottomBlack[1];
    int left = leftTopBlack[0];
    int right = rightBottomBlack[0];

    // Integer division drops a partial module: left 10 and right 49 span 40 pixels, which with
    // module size 4 gives 10 columns.
    int matrixWidth = (right - left + 1) / moduleSize;
    int matrixHeight = (bottom - top + 1) / moduleSize;
    if (matrixWidth <= 0 || matrixHeight <= 0) {
      throw CoordinateException.getInstance();
    }

    // Move to the middle of each module
    int nudge = moduleSize / 2;
    // With module size 4 the nudge is 2, so columns are sampled at x = 12, 16, 20 and so on.
    top += nudge;
    left += nudge;

    GridProjection bits = new GridProjection(matrixWidth, matrixHeight);
    for (int y = 0; y < matrixHeight; y++) {
      int iOffset = top + y * moduleSize;
      for (int x = 0; x < matrixWidth; x++) {
        if (image.get(left + x * moduleSize, iOffset)) {
          bits.set(x, y);
        }
      }
    }
    return bits;
  }

  // Width of the first run of black pixels from the top-left corner
  private static int moduleSize(int[] leftTopBlack, GridProjection image) throws CoordinateException {
    int width = image.getWidth();
    int x = leftTopBlack[0];
    int y = leftTopBlack[1];
    while (x < width && image.get(x, y)) {
      x++;
    }
    // A run that reaches the image edge gives no module boundary, so the image is rejected.
    if (x == width) {
      throw CoordinateException.getInstance();
    }

    int moduleSize = x - leftTopBlack[0];
    // Zero when the starting pixel itself is not black.
    if (moduleSize == 0) {
      throw CoordinateException.getInstance();
    }
    return moduleSize;
  }

}
