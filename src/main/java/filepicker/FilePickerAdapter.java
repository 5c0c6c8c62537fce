/*
 * RecyclerView adapter that lists files and directories as rows, each with a checkbox whose state
 * lives in a boolean array indexed by adapter position. onBindViewHolder fills a row: files get a
 * size line and a visible checkbox, while directories get a count of the entries
 * FileUtils.listFilesBySize returns under the same filter, hidden flag and size limit. Row and
 * checkbox clicks report the position to an OnFileClickListener, and checkbox changes write back
 * into the array. setFiles and setAllChecked replace or overwrite that state, and itemStyle picks
 * the icon background.
 */
package filepicker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

import app.file2.FileUtils;
import app.filepicker.IdResourceIds;
import app.filepicker.IntegerResourceIds;
import app.filepicker.StringResourceIds;
import app.filepicker.ViewResourceIds;

public class FilePickerAdapter extends RecyclerView.Adapter<FilePickerAdapter.FileViewHolder> {
    private final String tag="FilePickerLeon";

    private List<File> files;
    private Context context;
    private boolean checkboxEnabled;
    private long sizeLimit;
    /**
     * One flag per position in files. It stays in step with the list only because the constructor
     * and setFiles size it from the list they store. Recycled views read their checked state from
     * here, not from the widget.
     */
    private boolean[] checkedStates;


    /**
     * Values 0, 1 and 2 select a background. Any other value leaves whatever background the
     * recycled icon already had.
     */
    private int itemStyle;
    private FileFilter filter;
    private boolean includeHidden;

    public OnFileClickListener clickListener;

    /**
     * Maps itemStyle to a file icon background. For example, style 2 gives fileBgStyle2. The
     * default branch returns before setBackgroundResource, so an unknown style changes nothing.
     */
    private void applyFileBackground(ImageView imageView){
        int bg = IdResourceIds.fileBgDefault;
        switch (itemStyle) {
            case 0:
                bg = IdResourceIds.fileBgDefault;
                break;
            case 1:
                bg = IdResourceIds.fileBgStyle1;
                break;
            case 2:
                bg = IdResourceIds.fileBgStyle2;
                break;
            default:
                // Unknown style: keep the current background
                return;
        }
        imageView.setBackgroundResource(bg);
    }
    /**
     * Same mapping as applyFileBackground, but with the directory backgrounds.
     */
    private void applyDirBackground(ImageView imageView){

        int bg=IdResourceIds.dirBgDefault;
       switch (itemStyle){
           case 0:
               bg= IdResourceIds.dirBgDefault;
               break;
           case 1:
               bg= IdResourceIds.dirBgStyle1;
               break;
           case 2:
               bg= IdResourceIds.dirBgStyle2;
               break;
           default:
               // Unknown style: keep the current background
               return;
       }
        imageView.setBackgroundResource(bg);
    }
    public FilePickerAdapter(List<File> files,  Context context, FileFilter filter, boolean checkboxEnabled, boolean includeHidden, long sizeLimit) {
        this.files = files;
        this.context = context;
        this.filter = filter;
        this.checkboxEnabled = checkboxEnabled;
        this.includeHidden = includeHidden;
        this.sizeLimit = sizeLimit;
        // Every row starts unchecked, because a new boolean array is all false.
        this.checkedStates = new boolean[files.size()];
    }


    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflates with no parent, so the row is not attached here; RecyclerView adds it when the
        // holder is used.
        View view = View.inflate(context, IntegerResourceIds.itemLayout,null);
        return new FileViewHolder(view);
    }

    public void setClickListener(OnFileClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    public void setAllChecked(boolean checked) {
        for (int i = 0; i < checkedStates.length; i++) {
            checkedStates[i] = checked;
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final FileViewHolder holder, final int position) {
        final File file = files.get(position);
        if (file.isFile()) {
            applyFileBackground(holder.icon);
            holder.nameText.setText(file.getName());
            holder.detailText.setText(context.getString(StringResourceIds.sizeLabel)+" " + FileUtils.formatSize(file.length()));
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            applyDirBackground(holder.icon);
            holder.nameText.setText(file.getName());

            // This local list shadows the adapter's files field. It lists the directory from disk
            // on every bind, and only its size is used. A null result is shown as 0 items.
            List<File> files = FileUtils.listFilesBySize(file.getAbsolutePath(), filter, includeHidden ,sizeLimit);
            if (files == null)
                holder.detailText.setText("0 " + context.getString(StringResourceIds.itemsLabel));
            else
                holder.detailText.setText(files.size() + " " + context.getString(StringResourceIds.itemsLabel));

            holder.checkBox.setVisibility(View.GONE);
        }
        // Runs after both branches, so a disabled adapter hides the checkbox on file rows too.
        if(!checkboxEnabled)
            holder.checkBox.setVisibility(View.GONE);

        // For a file row, toggling the checkbox fires the checked-change listener set below, which
        // updates checkedStates before the click is reported. clickListener must be set before any
        // row or checkbox is clicked.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (file.isFile())
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());
                clickListener.onFileClick(position);
            }
        });

        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onFileClick(position);
            }
        });

        // The recycled holder may still carry the listener of the position it showed before.
        // Detaching it first keeps setChecked from writing this row's state into that old
        // position.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(checkedStates[position]);
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // position is the one captured at bind time. A row that moves without rebinding
                // would write to its old index.
                checkedStates[position] = isChecked;
            }
        });
    }

    public void setItemStyle(int itemStyle) {
        this.itemStyle = itemStyle;
    }

    /**
     * Resets all checks to false for the new list. It does not notify the RecyclerView itself.
     */
    public void setFiles(List<File> files) {
        this.files = files;
        this.checkedStates = new boolean[files.size()];
    }

    /**
     * Caches the row's child views, looked up once per inflated row rather than on each bind.
     */
    class FileViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private RelativeLayout container;
        private TextView nameText;
        private TextView detailText;
        private CheckBox checkBox;

        public FileViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(ViewResourceIds.icon);
            container = (RelativeLayout) itemView.findViewById(ViewResourceIds.container);
            nameText = (TextView) itemView.findViewById(ViewResourceIds.nameText);
            detailText = (TextView) itemView.findViewById(ViewResourceIds.detailText);
            checkBox = (CheckBox) itemView.findViewById(ViewResourceIds.checkBox);
        }
    }

    /**
     * Receives the adapter position of a clicked row or checkbox, for files and directories alike.
     */
    public interface OnFileClickListener {
        void onFileClick(int position);
    }
}
