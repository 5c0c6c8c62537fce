/*
 * Holds a slot number, value and active flag; the constructor sets dirty to false.
 */
package app.protocol;

public class SlotRecord {
    public int slot;
    public int value;
    public boolean active;
    public boolean dirty;

    public SlotRecord(int slot, int value, boolean active) {
        this.slot = slot;
        this.value = value;
        this.active = active;
        this.dirty = false;
    }
}
