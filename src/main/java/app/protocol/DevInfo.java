/*
 * Device record keyed by type and number, holding untyped info and a list of warnings.
 */
package app.protocol;

import java.util.List;
import java.util.Locale;

public class DevInfo {
    public short devType;
    public short devNum;
    public Object info;
    public List<Object> warns;

    /**
     * Type 3 with number 2 gives "3-2", while number 0 gives just "3".
     */
    public String label() {
        return devNum == 0 ? (devType + "") : (devType + "-" + devNum);
    }

    @Override
    public String toString() {
        return String.format(Locale.US,
                "DevInfoData{devType=%d, devNum=%d, info=%s, warns=%s}",
                devType, devNum, info, warns);
    }
}
