package app.protocol;

public class KeyedRecord {
    public String keyA;
    public String keyB;
    public long longVal;
    public String keyC;
    public boolean flag;
    public short shortVal;
    public short shortVal2;

    /**
     * Only keyA, keyB and keyC count. A null key on this side throws.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof KeyedRecord) {
            KeyedRecord other = (KeyedRecord) obj;
            return this.keyA.equals(other.keyA) && this.keyB.equals(other.keyB) && this.keyC.equals(other.keyC);
        }
        return false;
    }
}
