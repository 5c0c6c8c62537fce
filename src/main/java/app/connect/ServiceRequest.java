/*
 * Parcelable request for a service by id, carrying caller identity, scopes, extras, an account and
 * feature arrays. Writing is delegated to GetServiceRequestCreator.writeEntries, which receives
 * this object, so any change to these fields must be mirrored there. The package constructor
 * adapts to the decoded version. The public constructor builds a fresh version 6 request.
 */
package app.connect;

import android.accounts.Account;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;

import app.parcel.ParcelableBase;

public class ServiceRequest extends ParcelableBase {
    public static final Parcelable.Creator<ServiceRequest> CREATOR = new GetServiceRequestCreator();
    final int version;
    final int serviceId;
    /**
     * The fields from apiLevel on are not final, so code in the package can fill in a request
     * after it is constructed.
     */
    int apiLevel;
    int accessMode;
    boolean includeAuth;
    boolean useDefault;
    IBinder binder;
    Scope[] scopes;
    Bundle extras;
    String packageName;
    Account account;
    com.google.android.gms.common.v_2[] features;
    com.google.android.gms.common.v_2[] optionalFeatures;
    private String callingPackage;

    ServiceRequest(
            int version,
            int serviceId,
            int apiLevel,
            String packageName,
            IBinder binder,
            Scope[] scopes,
            Bundle extras,
            Account account,
            com.google.android.gms.common.v_2[] features,
            com.google.android.gms.common.v_2[] optionalFeatures,
            boolean includeAuth,
            int accessMode,
            boolean useDefault,
            String callingPackage
    ) {
        this.version = version;
        this.serviceId = serviceId;
        this.apiLevel = apiLevel;
        if("com.google.android.gms".equals(packageName)) {
            this.packageName = "com.google.android.gms";
        } else {
            this.packageName = packageName;
        }
        // Below version 2 the binder is not kept: the account is taken from it through
        // AccountHelper.getAccount, or is null when no binder came, and the account argument is
        // ignored. From version 2 on, both the binder and the account are stored as given.
        if(version < 2) {
            this.account = binder != null ? AccountHelper.getAccount(AccountAccessor.Stub.asInterface(binder)) : null;
        } else {
            this.binder = binder;
            this.account = account;
        }
        this.scopes = scopes;
        this.extras = extras;
        this.features = features;
        this.optionalFeatures = optionalFeatures;
        this.includeAuth = includeAuth;
        this.accessMode = accessMode;
        this.useDefault = useDefault;
        this.callingPackage = callingPackage;
    }

    public ServiceRequest(int sid, String callingPackage) {
        // Only version, apiLevel, serviceId, includeAuth and callingPackage are set here. Every
        // other field starts as null, 0 or false until it is set through the package fields.
        version = 6;
        apiLevel = com.google.android.gms.common.ne.GOOGLE_PLAY_SERVICES_VERSION_CODE;
        serviceId = sid;
        includeAuth = true;
        this.callingPackage = callingPackage;
    }

    public final String getCallingPackage() {
        return this.callingPackage;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The object itself and the Parcel flags are passed on, so the field ids and their order
        // live only in writeEntries.
        GetServiceRequestCreator.writeEntries(
                this,
                dest,
                flags
        );
    }
}
