/*
 * Marker interface, typed by an IInterface subtype, that declares no methods.
 */
package app.location;

import android.os.IInterface;

public interface InterfaceHolder<T extends IInterface> {

}
