/*
 * Shows a list of file items as tappable rows with their names. Tapping a directory makes the
 * hosting picker load it through loadDirectory. Tapping a regular file ends the picker at once and
 * returns that file's path as the result.
 */
package renvavia.filemanager.hsphubstore.directorypicker;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

import renvavia.filemanager.hsphubstore.R;

class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {

    /**
     * Either the picker's full list or a search-filtered copy; clicks read this same list, so a
     * tapped position matches the row on screen.
     */
    public ArrayList<FileItem> items;
    /**
     * Cast to directoryPicker when a directory is tapped, so the adapter has to be created by that
     * activity.
     */
    public Activity activity;

    FolderAdapter(Activity activity, ArrayList<FileItem> items) {
        this.items = items;
        this.activity=activity;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    public void onBindViewHolder(FolderViewHolder viewHolder, int i) {
        viewHolder.folderName.setText(items.get(i).getName());
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.directory_children, viewGroup, false);

        return new FolderViewHolder(itemView);
    }

    class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public TextView folderName;
        private RelativeLayout cardView;

        FolderViewHolder(View v) {
            super(v);
            folderName = v.findViewById(R.id.folder);
            cardView = v.findViewById(R.id.card_view);
            cardView.setOnClickListener(this);
        }
        public void onClick( View view)
        {
            // The disk is checked at tap time: a path that is now neither a directory nor a file
            // does nothing.
            if(view.getId()==R.id.card_view) {
                if (new File(items.get(getAdapterPosition()).getPath()).isDirectory())
                    ((directoryPicker)activity).loadDirectory(items.get(getAdapterPosition()).getPath());
                else if (new File(items.get(getAdapterPosition()).getPath()).isFile())
                {
                    Intent intent = new Intent();
                    // The key is the constant's decimal text, as the picker's confirm button uses,
                    // and the result code is the one the picker read from its launching intent.
                    intent.putExtra(PickerExtras.resultPathExtra + "", items.get(getAdapterPosition()).getPath());
                    activity.setResult(directoryPicker.resultCode, intent);
                    activity.finish();
                }
            }
        }
    }
}
