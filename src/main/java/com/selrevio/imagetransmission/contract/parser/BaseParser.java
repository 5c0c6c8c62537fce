package com.selrevio.imagetransmission.contract.parser;

import android.content.Context;

import app.transport.BaseWrapper;
import protocol.ParseResult;

/**
 * base parser
 */
public abstract class BaseParser {

    protected Context mContext;
    protected BaseWrapper mWrapper;
    private static final String TAG = "BaseParser";

    public BaseParser(Context context) {
        mContext = context;
    }

    /**
     * get seq
     * @return
     */
    public int getSeq() {
        // These defaults return 0 for parsers that track no sequence, loss or frame size.
        return 0;
    }

    /**
     * get loss count
     * @return
     */
    public long getLossCount() {
        return 0;
    }

    /**
     * get frame size
     * @return
     */
    public int getFrameSize() {
        return 0;
    }

    /**
     * handle and parse data
     * @param data
     * @return
     */
    public abstract ParseResult parse(byte[] data);

    /**
     * release resources
     */
    public void release() {
    }

    /**
     * set wrapper
     * @param wrapper
     */
    public void setWrapper(BaseWrapper wrapper) {
        mWrapper = wrapper;
    }

}
