/*
 * Shows file and directory entries in a RecyclerView and keeps row selection in step with
 * MainActivity's static selectedPaths list and its selectedSize total. Binding paints each row and
 * attaches a checkbox listener that adds or removes the row's path and size. Tapping a directory
 * row asks MainActivity to load it, while tapping a file row toggles its selection. Long-pressing
 * opens a menu that renames files through RenameDialogFragment or deletes the entry from disk,
 * with a confirmation dialog when the preference asks for one, and then drops the row from items.
 */
package renvavia.filemanager.hsphubstore.RENVAVIA;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

import renvavia.filemanager.hsphubstore.R;

class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileViewHolder> {

    /**
     * Backing list shown by the adapter; deletes remove entries from it directly, so the caller's
     * list and the adapter stay the same object.
     */
    public ArrayList<FileItem> items;
    public Activity activity;
    /**
     * The activity is cast to MainActivity for selection state and navigation, to RenameListener
     * for renames and to FragmentActivity for the dialog manager, so it must be all of these.
     */
    FileListAdapter(Activity activity, ArrayList<FileItem> items) {
        this.items = items;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Deletes depth-first, children before their parent, because a directory only deletes once it
     * is empty. Every delete attempt shows its own toast, so a directory holding 3 files produces
     * 4 toasts.
     */
    public void deleteRecursively(File file) {
        // listFiles can return null, for example when the directory cannot be read; the check
        // skips recursion and goes straight to the delete attempt.
        if (file.isDirectory() && file.listFiles()!=null) {
            File[] contents = file.listFiles();
            for (File f : contents)
                deleteRecursively(f);
        }
        if (file.delete()){
            Toast toast = Toast.makeText(activity, activity.getResources().getString(R.string.toast_7),Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }else{
            Toast toast = Toast.makeText(activity, activity.getResources().getString(R.string.toast_8),Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public void onBindViewHolder(final FileViewHolder holder, int position) {
        final FileItem item = items.get(position);
        // The old listener is removed first because holders are recycled; otherwise setChecked
        // below would fire the previous item's listener and change that item's selection and
        // selectedSize.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.nameView.setText(item.getName());
        // Turns the byte count into a short readable size for the current locale.
        holder.sizeView.setText(String.valueOf(Formatter.formatShortFileSize(activity,item.getSize())));
        // Directories show their count with the plural word when it is above 1, and the singular
        // word for 0 or 1 (for example "1 file" or "5 files"). Regular files show an empty string.
        holder.countView.setText(String.valueOf((item.isDirectory()==true?String.valueOf(item.getCount())+(item.getCount()>1?" "+activity.getResources().getString(R.string.files):" "+activity.getResources().getString(R.string.file)):"")));
        if (item.getName().toLowerCase().indexOf(".") == 0) {
            // hidden files are shown in grey
            holder.nameView.setTextColor(ContextCompat.getColor(activity,R.color.grey));
            holder.sizeView.setTextColor(ContextCompat.getColor(activity,R.color.grey));
        }
        // Colour priority is selected (red), then names starting with "." (grey), then the
        // layout's default colours saved in nameTextColors and sizeTextColors.
        if(item.isSelected()){
            holder.nameView.setTextColor(Color.RED);
            holder.sizeView.setTextColor(Color.RED);
        }
        else if (item.getName().indexOf(".") != 0) {
            holder.nameView.setTextColor(nameTextColors);
            holder.sizeView.setTextColor(sizeTextColors);
        }else{
            holder.nameView.setTextColor(ContextCompat.getColor(activity,R.color.grey));
            holder.sizeView.setTextColor(ContextCompat.getColor(activity,R.color.grey));
        }


        // Directories and files get different icons based on the item's directory flag, not on the
        // disk.
        holder.iconView.setImageDrawable(item.isDirectory()==true?ContextCompat.getDrawable(activity,R.drawable.file_icon):ContextCompat.getDrawable(activity,R.drawable.file_formrt_icon));

        holder.checkBox.setChecked(item.isSelected()); //"isSelected" method get info from your object if it's selected
        // The listener captures this binding's item and holder, so it updates exactly the row
        // bound here.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.setSelected(isChecked);
                if (isChecked) {
                    holder.nameView.setTextColor(Color.RED);
                    holder.sizeView.setTextColor(Color.RED);

                    // The contains check keeps selectedPaths free of duplicates when the same path
                    // is checked again.
                    if(!MainActivity.selectedPaths.contains(item.getPath())){
                        MainActivity.selectedPaths.add(item.getPath());
                    }
                    ((MainActivity)activity).selectedSize = ((MainActivity)activity).selectedSize + item.getSize();
                }else{
                    if (item.getName().indexOf(".") == 0) {
                        holder.nameView.setTextColor(ContextCompat.getColor(activity,R.color.grey));
                        holder.sizeView.setTextColor(ContextCompat.getColor(activity,R.color.grey));
                    }else{
                        holder.nameView.setTextColor(nameTextColors);
                        holder.sizeView.setTextColor(sizeTextColors);
                    }

                    // The path is removed only if present, so unchecking a path that was never
                    // recorded leaves the list unchanged.
                    if(MainActivity.selectedPaths.contains(item.getPath())) {
                        MainActivity.selectedPaths.remove(item.getPath());
                    }
                    ((MainActivity)activity).selectedSize = ((MainActivity)activity).selectedSize - item.getSize();


                    // When nothing is left selected, MainActivity's select-all checkbox is cleared.
                    if(MainActivity.selectedPaths.size() == 0){
                        ((MainActivity)activity).selectAllCheckBox.setChecked(false);
                    }
                }




            }
        });
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.move_to_sd_my_videos_view, parent, false);
        return new FileViewHolder(v);
    }
    /**
     * Shared by all holders; each new holder overwrites these with the layout's default text
     * colours, which restore unselected, non-hidden rows.
     */
    public ColorStateList nameTextColors;
    public ColorStateList sizeTextColors;

    /**
     * Caches one row's views. Click and long-click are wired to the card view so the whole row
     * responds.
     */
    class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public TextView nameView;
        private RelativeLayout cardView;
        public ImageView iconView;
        public TextView sizeView,countView;
        public CheckBox checkBox;

        FileViewHolder(View itemView) {
            super(itemView);
            this.nameView = itemView.findViewById(R.id.getname);
            this.sizeView = itemView.findViewById(R.id.size);
            this.countView = itemView.findViewById(R.id.file);
            this.cardView = itemView.findViewById(R.id.card_view);
            this.checkBox = itemView.findViewById(R.id.checkbox);
            this.iconView = itemView.findViewById(R.id.imagedir);

            // Read before any colour change, so these capture the colours defined in the layout.
            nameTextColors  = nameView.getTextColors();
            sizeTextColors  = sizeView.getTextColors();

            this.cardView.setOnClickListener(this);
            this.cardView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Reads the item at the holder's current adapter position at click time, so the row's
            // latest position is used.
            final FileItem item = items.get(getAdapterPosition());
            int id = v.getId();
            switch (id) {

                case (R.id.card_view): {
                    // Directory rows open the directory: MainActivity loads the path and then
                    // refreshes the adapter.
                    if (item.isDirectory()) {
                        ((MainActivity)activity).loadDirectory(item.getPath(), false);
                        ((MainActivity)activity).updateAdapter();

                    } else {
                        // Only paths that still exist as regular files toggle selection; anything
                        // else does nothing.
                        if (new File(item.getPath()).isFile()) {

                            // Views are found inside the clicked card view, so the toggle affects
                            // this row only.
                            TextView name = v.findViewById(R.id.getname);
                            TextView size = v.findViewById(R.id.size);
                            CheckBox checkBox = v.findViewById(R.id.checkbox);

                            if(item.isSelected()){
                                item.setSelected(false);
                                checkBox.setChecked(item.isSelected()); //"isSelected" method get info from your object if it's selected
                                if (item.getName().indexOf(".") == 0) {
                                    name.setTextColor(ContextCompat.getColor(activity,R.color.grey));
                                    size.setTextColor(ContextCompat.getColor(activity,R.color.grey));
                                }else{
                                    name.setTextColor(nameTextColors);
                                    size.setTextColor(sizeTextColors);
                                }

                                if(MainActivity.selectedPaths.contains(item.getPath())) {
                                    MainActivity.selectedPaths.remove(item.getPath());
                                }


                                // Clearing the activity's select-all checkbox once the last path
                                // is removed keeps it consistent with an empty selection.
                                if(MainActivity.selectedPaths.size() == 0){
                                    ((MainActivity)activity).selectAllCheckBox.setChecked(false);
                                }
                            }else{
                                // Selecting by tap records the path; like the unselect branch
                                // above, it does not change selectedSize here.
                                item.setSelected(true);
                                checkBox.setChecked(item.isSelected()); //"isSelected" method get info from your object if it's selected
                                name.setTextColor(Color.RED);
                                size.setTextColor(Color.RED);

                                if(!MainActivity.selectedPaths.contains(item.getPath())){
                                    MainActivity.selectedPaths.add(item.getPath());
                                }
                            }


                        }

                    }
                    break;
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            final FileItem item = items.get(getAdapterPosition());
            int id = v.getId();
            switch (id) {
                case (R.id.card_view): {
                    // The menu is anchored to this row's card view.
                    PopupMenu popupMenu = new PopupMenu(activity, cardView);
                    popupMenu.getMenuInflater().inflate(R.menu.popup_menu_move_to_sd_, popupMenu.getMenu());

                    // Rename is hidden for paths that are directories on disk, so the menu offers
                    // only delete for them.
                    if (new File(item.getPath()).isDirectory()){
                        popupMenu.getMenu().findItem(R.id.menu_rename).setVisible(false);
                    }
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            int id = menuItem.getItemId();
                            if (id == R.id.menu_rename) {
                                // Rename is opened only for existing regular files; the dialog
                                // reads the path from its arguments.
                                if (new File(item.getPath()).isFile()) {
                                    FragmentManager fm = ((androidx.fragment.app.FragmentActivity)activity).getSupportFragmentManager();
                                    RenameDialogFragment dialogFragment = RenameDialogFragment.newInstance(item.getPath());
                                    // The activity receives onRenamed after a successful rename.
                                    dialogFragment.listener = (RenameDialogFragment.RenameListener) activity;
                                    // Not cancelable, so only the dialog's buttons close it.
                                    dialogFragment.setCancelable(false);
                                    dialogFragment.show(fm, "fragment_alert");
                                }
                            }else if (id == R.id.menu_delete) {
                                if (new File(item.getPath()).exists()) {

                                    // Reads the confirm-before-delete flag from the app's private
                                    // preferences; it defaults to true when never stored, so a
                                    // fresh install asks first.
                                    SharedPreferences prefs = activity.getSharedPreferences(activity.getResources().getString(R.string.pref_appname), Context.MODE_PRIVATE);
                                    boolean confirmDelete = prefs.getBoolean(activity.getResources().getString(R.string.pref_dd), true);
                                    if (confirmDelete) {

                                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                                        Spanned spanned;
                                        // API 24 and later need the mode flag for Html.fromHtml;
                                        // older versions use the one-argument form. Both build the
                                        // same message.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            // The message names the entry type, shows the name and
                                            // short size in bold, and for directories adds the
                                            // bold file count.
                                            spanned = Html.fromHtml(activity.getResources().getString(R.string.dialog_dc_1) +(item.isDirectory()==true?(" "+activity.getResources().getString(R.string.image_dirfile)):(" "+activity.getResources().getString(R.string.file)))+ " "+activity.getResources().getString(R.string.dialog_dc_2)+" : <b>" + new File(item.getPath()).getName() + "</b> "+activity.getResources().getString(R.string.dialog_dc_3)+" : <b>" + Formatter.formatShortFileSize(activity,item.getSize()) + (item.isDirectory()==true?"</b> "+activity.getResources().getString(R.string.dialog_dc_4)+" <b>"+String.valueOf(item.getCount()) +" "+ activity.getResources().getString(R.string.files) +"</b>":"</b>"), Html.FROM_HTML_MODE_LEGACY);
                                        } else {
                                            spanned = Html.fromHtml(activity.getResources().getString(R.string.dialog_dc_1) +(item.isDirectory()==true?(" "+activity.getResources().getString(R.string.image_dirfile)):(" "+activity.getResources().getString(R.string.file)))+ " "+activity.getResources().getString(R.string.dialog_dc_2)+" : <b>" + new File(item.getPath()).getName() + "</b> "+activity.getResources().getString(R.string.dialog_dc_3)+" : <b>" + Formatter.formatShortFileSize(activity,item.getSize()) + (item.isDirectory()==true?"</b> "+activity.getResources().getString(R.string.dialog_dc_4)+" <b>"+String.valueOf(item.getCount()) +" "+ activity.getResources().getString(R.string.files) +"</b>":"</b>"));
                                        }

                                        builder.setMessage(spanned);
                                        builder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                try {

                                                    // The entry is deleted on disk first, then it leaves
                                                    // the selection and its bytes are taken off
                                                    // selectedSize, and last the row is removed.
                                                    deleteRecursively(new File(item.getPath()));
                                                    if(MainActivity.selectedPaths.contains(item.getPath())) {
                                                        MainActivity.selectedPaths.remove(item.getPath());
                                                        ((MainActivity)activity).selectedSize = ((MainActivity)activity).selectedSize - item.getSize();

                                                    }

                                                    // Uses the holder's position when the button is
                                                    // pressed, so a list that shifted while the dialog
                                                    // was open still removes this row.
                                                    int position = FileViewHolder.this.getAdapterPosition();
                                                    items.remove(position);
                                                    FileListAdapter.this.notifyItemRemoved(position);
                                                    // Rebinds the rows after the removed one so their
                                                    // positions are current.
                                                    FileListAdapter.this.notifyItemRangeChanged(position, items.size());
                                                }catch (Exception e){
                                                    e.getStackTrace();
                                                }

                                            }
                                        });

                                        // The user must pick agree or cancel; back or an outside
                                        // touch does not dismiss the dialog.
                                        builder.setCancelable(false);

                                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                        androidx.appcompat.app.AlertDialog dialog = builder.create();
                                        dialog.show();
                                    } else {
                                        try {
                                        deleteRecursively(new File(item.getPath()));
                                            if(MainActivity.selectedPaths.contains(item.getPath())) {
                                                MainActivity.selectedPaths.remove(item.getPath());
                                                ((MainActivity)activity).selectedSize = ((MainActivity)activity).selectedSize - item.getSize();

                                            }

                                            int position = FileViewHolder.this.getAdapterPosition();
                                            items.remove(position);
                                        FileListAdapter.this.notifyItemRemoved(position);
                                        FileListAdapter.this.notifyItemRangeChanged(position, items.size());
                                        }catch (Exception e){
                                            e.getStackTrace();
                                        }
                                    }


                                }
                            }
                            // Returning true marks every menu click as handled.
                            return true;
                        }
                    });
                    // Returning true consumes the long press, so no tap follows it.
                    popupMenu.show();
                    // Consumed, so lifting the finger does not also tap the row.
                    return true;
                }
            }
            // Ids other than the card view are left unconsumed.
            return false;
        }
    }

}
