package app.protocol;

/**
 * Plain mutable holder. Byte fields hold -128 to 127, and short fields hold -32768 to 32767.
 */
public class ParamSet {
    public short nativeId;
    public short publicId;
    public short gotoTarget;
    public float catchRange;
    public byte constValue;
    public byte brakeLimit;
    public short returnMode;
    public short throwMode;
    public float superValue;
    public float finalValue;
    public byte classId;
    public byte doMode;
    public byte elseMode;
    public byte ifMode;
    public byte forMode;
    public short whileMode;
    public byte newMode;
    public short tryMode;
    public short caseMode;
    public short thisMode;
    public short importId;

    // The RTK state the status page shows with the RTK view's flag byte (3: fixed).
    public int getRotateType() { return elseMode; }

    // Used by settings
    // The controller page's mode flag: the RTK state byte (elseMode), at least 1 once RTK reports.
    public byte getModeFlag() { return elseMode; }
}
