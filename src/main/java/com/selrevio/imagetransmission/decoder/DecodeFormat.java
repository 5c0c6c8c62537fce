package com.selrevio.imagetransmission.decoder;

/**
 * Name and encoding (BaseDecoder.ENCODE_MIME_*) of one video stream.
 */
public class DecodeFormat {
    private String name;
    private int encodeMime;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setEncodeMime(int encodeMime) {
        this.encodeMime = encodeMime;
    }

    public int getEncodeMime() {
        return encodeMime;
    }

    @Override
    public String toString() {
        return "DecodeFormat{name='" + name + "', encodeMime=" + encodeMime + '}';
    }
}
