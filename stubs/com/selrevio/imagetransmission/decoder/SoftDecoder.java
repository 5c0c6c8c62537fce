// Stand-in for the image-transmission SDK's native software decoder (libsoftdecoder, not to be had): decodes through MediaCodec like HardwareDecoder, reporting decode type 1.
package com.selrevio.imagetransmission.decoder;

import android.content.Context;

public class SoftDecoder extends HardwareDecoder {

    public SoftDecoder(Context context, int encodeMime) {
        super(context, encodeMime);
        mDecodeType = 1;
    }
}
