/*
 * Abstract factory that makes a SelectionHelper from an Android Context and a MediaItem.
 */
package app.provider;

import android.content.Context;

import media.MediaItem;
import media.SelectionHelper;

public abstract class SdkFactory {

    public abstract SelectionHelper create(Context context, MediaItem delegate);
}
