package app.protocol;

import java.util.ArrayList;
import java.util.List;

public class ChunkQueue {
    public long timestamp = 0L;
    public String name;
    public List<byte[]> chunks = new ArrayList<>();

    /**
     * Starts with timestamp zero and an empty list of chunks.
     */
    public ChunkQueue(String name) {
        this.name = name;
    }
}
