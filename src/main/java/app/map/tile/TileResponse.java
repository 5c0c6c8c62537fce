/*
 * Wraps a fetched tile result: the header, bytes, attributes and description come from the
 * UrlTypes object, and the bitmap is decoded through the BitmapDecoder with a fixed sample size of
 * 2.
 */
package app.map.tile;

import android.graphics.Bitmap;

import java.util.Map;

import app.map.net.AttributeKey;
import app.map.net.Header;
import app.map.net.UrlTypes;

public class TileResponse {
    private final int sampleSize = 2;
    protected UrlTypes result;
    protected BitmapDecoder decoder;
    public TileResponse(UrlTypes result, BitmapDecoder decoder) {
        this.result = result;
        this.decoder = decoder;
    }

    public Header getHeader() {
        return this.result.getHeader();
    }

    public byte[] getBytes() {
        return this.result.getBytes();
    }

    public Bitmap decodeBitmap() {
        return this.decoder.decode(this.sampleSize);
    }

    public Map<AttributeKey, Object> getAttributes() {
        return this.result.getAttributes();
    }

    @Override
    public String toString() {
        return this.result.describe();
    }
}
