/*
 * Collects file picker options through chained with… calls and launches LFilePickerActivity for a
 * result. start() requires a host, buildIntent() targets the picker from that host, and
 * buildBundle() packs every option into one AppSettings under "param". The same host then calls
 * startActivityForResult with requestCode. Hosts are chosen in the order Activity, framework
 * Fragment, AndroidX Fragment.
 */
package app.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.model2.AppSettings;

import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;

public class FilePickerBuilder {

    private Activity activity;
    private Fragment fragment;
    private android.app.Fragment nativeFragment;
    private String[] fileTypes;
    /**
     * pickerMode and maxSelectCount start from DimenResourceIds constants, while requestCode and
     * the other ints start at 0.
     */
    private int requestCode, pickerMode = DimenResourceIds.id_7f120119,
                maxSelectCount = DimenResourceIds.id_7f12011a,
                selectedCount, maxCount, titleColor;
    private long maxFileSize;
    private boolean allowCreateDir = true,allowDirSelect = true, showHidden = true;
    private String startPath, rootPath, title,
                   backgroundColor, fileFilter, confirmText;

    /**
     * Each option goes through an AppSettings setter with a different name, e.g. rootPath via
     * setSummary and maxFileSize via setTimestamp, so the setter, not the field name, decides
     * where a value lands.
     */
    private Bundle buildBundle() {
        final AppSettings params = new AppSettings();
        params.setSummary( rootPath );
        params.setVersion( pickerMode );
        params.setDescription( fileFilter );
        params.setSize( maxSelectCount );
        params.setTitle( startPath );
        params.setPriority( maxCount );
        params.setEnabled( allowCreateDir );
        params.setUrl( title );
        params.setCount( titleColor );
        params.setTags( fileTypes );
        params.setOwner( backgroundColor );
        params.setRank( selectedCount );
        params.setVisible( allowDirSelect );
        params.setTag( confirmText );
        params.setTimestamp( maxFileSize );
        params.setActive( showHidden );
        final Bundle bundle = new Bundle();
        // putSerializable takes a Serializable, so AppSettings must implement it.
        bundle.putSerializable( "param", params );
        return bundle;
    }
    /******* PRIVATE *******/
    private Intent buildIntent() {
        // Chooses the host in the same order as start(). A detached framework Fragment returns
        // null from getActivity(), while requireActivity() throws IllegalStateException for a
        // detached AndroidX one.
        final Intent intent;
        if( activity != null )
            intent = new Intent( activity, LFilePickerActivity.class );
        else
            if( nativeFragment != null )
                intent = new Intent( nativeFragment.getActivity(), LFilePickerActivity.class );
            else
                intent = new Intent( this.fragment.requireActivity(), LFilePickerActivity.class );
        return intent;
    }

    public FilePickerBuilder withAllowCreateDir( boolean allowCreateDir )
    { this.allowCreateDir = allowCreateDir; return this; }
    public FilePickerBuilder withConfirmText( String confirmText )
    { this.confirmText = confirmText; return this; }
    public FilePickerBuilder withRequestCode( int requestCode )
    { this.requestCode = requestCode; return this; }
    public FilePickerBuilder withFileTypes( String[] fileTypes )
    { this.fileTypes = fileTypes; return this; }
    public FilePickerBuilder withSelectedCount( int selectedCount )
    { this.selectedCount = selectedCount; return this; }
    public FilePickerBuilder withShowHidden( boolean showHidden )
    { this.showHidden = showHidden; return this; }
    public FilePickerBuilder withMaxFileSize( long maxFileSize )
    { this.maxFileSize = maxFileSize; return this; }
    public FilePickerBuilder withActivity( Activity activity )
    { this.activity = activity; return this; }
    /**
     * E.g. withActivity(a).withRequestCode(7).start() builds the intent from a, adds the bundle
     * and calls a.startActivityForResult(intent, 7). With no host set, it throws before building
     * anything.
     */
    public void start() {
        if( activity == null && nativeFragment == null && fragment == null )
            throw new RuntimeException( "You must pass Activity or Fragment by withActivity or withFragment or withSupportFragment method");
        final Intent intent = buildIntent();
        intent.putExtras( buildBundle() );
        if( activity != null )
            activity.startActivityForResult( intent, requestCode );
        else
            if( nativeFragment != null )
                nativeFragment.startActivityForResult(intent, requestCode );
            else
                fragment.startActivityForResult(intent, requestCode );
    }
}
