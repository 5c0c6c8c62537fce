/*
 * Wraps input text in a JSON object: the input goes verbatim inside the "els" array, and "pinfo"
 * holds a formatted string run through the encoding stage. The format is decoded by Codec and
 * filled with the constructor arguments on every apply call.
 */
package app.core;

import android.content.Context;
import android.text.TextUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class FormattedRequest extends ByteTransform {

    private Context context;
    private String format;
    private EncodingStage codec;
    private Object[] args;

    public FormattedRequest(Context context2, ByteTransform byteTransform, EncodingStage encodingStage, String str, Object... objArr) {
        super(byteTransform);
        this.context = context2;
        this.format = str;
        this.codec = encodingStage;
        this.args = objArr;
    }

    private String getIndexName() {
        String result = "";
        try {
            return String.format(Codec.decodeText(this.format), this.args);
        } catch (Throwable th) {
            // Any Throwable, such as a format and argument mismatch, is printed and reported, and
            // the empty string is returned instead of failing apply.
            th.printStackTrace();
            ErrorReporter.report(th, "ofm", "gpj");
            return result;
        }
    }

    @Override // app.core.ByteTransform
    protected final byte[] apply(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String str = Codec.bytesToText(data);
        // TextUtils.isEmpty is true for null as well as empty text, so both give a null result and
        // no wrapper is built.
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        String indexName = getIndexName();
        // Example: input text {"a":1},{"b":2} yields {"pinfo":"P","els":[{"a":1},{"b":2}]}, where
        // P is the processed index name, so the input must already be comma-separated JSON values.
        return Codec.textToBytes("{\"pinfo\":\"" + Codec.bytesToText(this.codec.process(Codec.textToBytes(indexName))) + "\",\"els\":[" + str + "]}");
    }
}
