/*
 * Rebuilds a BitmapDescriptor from a parcel by reading tagged fields until the object's end
 * position, then passing the collected values to its constructor.
 */
package app.maps;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelReader;

public final class BitmapDescriptorCreator implements Parcelable.Creator {
    @Override
    final public Object createFromParcel(Parcel in) {
        int header;
        int end = ParcelReader.readObjectHeader(in);
        int type = 0;
        IBinder binder = null;
        // Boxed, so a parcel without field 4 yields a null width, while type stays 0 and binder
        // stays null.
        Float width = null;
        // Fields may arrive in any order. A repeated id overwrites the earlier value, and ids
        // other than 2 to 4 are skipped.
        while (in.dataPosition() < end) {
            header = ParcelReader.readRawInt(in);
            switch (ParcelReader.getFieldId(header)) {
                case 2: {
                    type = ParcelReader.readInt(in, header);
                    break;
                }
                case 3: {
                    binder = ParcelReader.readIBinder(in, header);
                    break;
                }
                case 4: {
                    width = ParcelReader.readFloatObject(in, header);
                    break;
                }
                default: {
                    ParcelReader.skipUnknownField(in, header);
                }
            }
        }
        ParcelReader.ensureFullyRead(in, end);
        return new BitmapDescriptor(type, binder, width);
    }

    @Override
    final public Object[] newArray(int n2) {
        return new BitmapDescriptor[n2];
    }
}
