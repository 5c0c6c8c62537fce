/*
 * Builds and reads QR codes that carry a QrCodeModel.Result. Generation serializes the result with
 * Gson, passes the JSON through TokenCodec.encrypt and renders the text as a bitmap. Parsing
 * reverses this with TokenCodec.decrypt and Gson.
 */
package app.log;

import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.ixdenix.ags.model.QrCodeModel;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import app.data.TokenCodec;

public class QrCodeUtil {
    /**
     * Returns null when decryption yields null or when any exception is thrown, including
     * malformed JSON, so callers only need a null check.
     */
    private static <T> T parseJson(String content, Class<T> targetCls) {
        try {
            String plain = TokenCodec.decrypt(content);
            if (plain == null) {
                return null;
            }

            return new Gson().fromJson(plain, targetCls);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

   public static Bitmap generateAccountQr(long user, String name) {
        return renderQrBitmap(encodePayload(new QrCodeModel.Result("ac", user, name)));
    }

    private static String encodePayload(QrCodeModel.Result result) {
        return TokenCodec.encrypt(new Gson().toJson(result));
    }

    /**
     * The bitmap is 400 by 400 pixels; it is null if ZXing cannot encode the text.
     */
    private static Bitmap renderQrBitmap(String text) {
        Bitmap bitmap = null;
        try {
            bitmap =  new BarcodeEncoder().encodeBitmap(text,
                    BarcodeFormat.QR_CODE, 400, 400);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

   public static Bitmap generateTextQr(long user, String text) {
        return renderQrBitmap(encodePayload(new QrCodeModel.Result("te", user, text)));
    }

   /**
    * Only payloads whose type tag is "ac" are accepted; a text payload made by generateTextQr
    * decrypts and parses but yields null here.
    */
   public static QrCodeModel.QrResult parseAccountResult(String content) {
        QrCodeModel.Result result = parseJson(content, QrCodeModel.Result.class);
        if (result != null && result.type.equals("ac")) {
            return new QrCodeModel.QrResult(result.id, result.name);
        }

        return null;
    }
}
