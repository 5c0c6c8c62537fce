/*
 * Rebuilds a LocationRequestHolder from a tagged-field parcel. Each field starts with a header int
 * whose id picks which local variable is filled. Fields that never appear keep the defaults set
 * before the loop. The collected values are then passed to the holder's constructor in one call.
 */
package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import app.connect.ScopeEntry;
import app.parcel.ParcelReader;

import com.google.android.gms.location.LocationRequest;

import java.util.List;

public final class LocationRequestInternalCreator2 implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel source) {
        int end = ParcelReader.readObjectHeader(source);
        LocationRequest locationRequest = null;
        // If field 5 is absent, this keeps the shared default list from LocationRequestHolder
        // instead of null.
        List clients = LocationRequestHolder.clients;
        String mGoogleApiClientTag = null;
        String mCallingPackage = null;
        String mGoogleApiClientPackageName = null;
        // A parcel without field 14 yields Long.MAX_VALUE here, not 0.
        long mGoogleApiClientVersionCode = Long.MAX_VALUE;
        boolean sleepMode = false;
        boolean followDevice = false;
        boolean followWifi = false;
        boolean mIsTimeoutExpired = false;
        boolean mIsCanceled = false;
        // Reads until the position reaches the end offset returned by readObjectHeader. Ids 2 to 4
        // have no case, so like any unknown id they go to the default branch and are skipped,
        // which lets parcels with extra fields still parse.
        while (source.dataPosition() < end) {
            int header = ParcelReader.readRawInt(source);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    locationRequest = ParcelReader.readParcelable(source, header, LocationRequest.CREATOR);
                    break;
                case 5:
                    clients = ParcelReader.readTypedList(source, header, ScopeEntry.CREATOR);
                    break;
                case 6:
                    mGoogleApiClientTag = ParcelReader.readString(source, header);
                    break;
                case 7:
                    sleepMode = ParcelReader.readBoolean(source, header);
                    break;
                case 8:
                    followDevice = ParcelReader.readBoolean(source, header);
                    break;
                case 9:
                    followWifi = ParcelReader.readBoolean(source, header);
                    break;
                case 10:
                    mCallingPackage = ParcelReader.readString(source, header);
                    break;
                case 11:
                    mIsTimeoutExpired = ParcelReader.readBoolean(source, header);
                    break;
                case 12:
                    mIsCanceled = ParcelReader.readBoolean(source, header);
                    break;
                case 13:
                    mGoogleApiClientPackageName = ParcelReader.readString(source, header);
                    break;
                case 14:
                    mGoogleApiClientVersionCode = ParcelReader.readLong(source, header);
                    break;
                default:
                    ParcelReader.skipUnknownField(source, header);
                    break;
            }
        }
        // Runs after the loop with the end offset from readObjectHeader, so it checks the position
        // where the field reads actually finished.
        ParcelReader.ensureFullyRead(source, end);
        return new LocationRequestHolder(locationRequest, clients, mGoogleApiClientTag, sleepMode, followDevice, followWifi, mCallingPackage, mIsTimeoutExpired, mIsCanceled, mGoogleApiClientPackageName, mGoogleApiClientVersionCode);
    }

    @Override
    public final Object[] newArray(int size) {
        // Array factory required by Parcelable.Creator; its element type is LocationRequestHolder,
        // matching what createFromParcel returns.
        return new LocationRequestHolder[size];
    }
}
