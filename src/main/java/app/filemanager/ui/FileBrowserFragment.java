/*
 * Shows the device's files in a RecyclerView and lets the user walk directories with clicks and
 * the back key. On start, initViews either lists the storage roots in selection mode, when more
 * than one app-specific external directory exists, or lists the external storage directory.
 * listDirectory rebuilds listedItems with sorted directories followed by sorted files, and
 * refreshAdapter wraps that list in a new FileAdapter each time. Opening a directory pushes the
 * path being left onto dirStack, and the back key pops it. Local broadcasts set the static
 * showChecked/showAll flags and trigger a relist, and tapping a file sends an ACTION_VIEW intent
 * through a FileProvider URI.
 */
package app.filemanager.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import app.filemanager.adapter.FileAdapter;
import app.filemanager.model.FileItem;
import renvavia.filemanager.hsphubstore.R;
import renvavia.filemanager.hsphubstore.SDCARDUI.TabLayoutActivity;

public class FileBrowserFragment extends Fragment implements View.OnClickListener {
    /**
     * Path of the directory being left, recorded on a click and pushed onto dirStack when a
     * directory opens.
     */
    public String lastDirPath;
    public TextView emptyView;
    /**
     * First visible row captured on each item click; refreshAdapter scrolls back to it.
     */
    public int scrollPosition;
    public File currentDir;
    public RecyclerView recyclerView;
    private File[] storageRoots;
    public TextView currentDirView;
    public LinearLayout rootView;
    public boolean closeRequested;
    /**
     * Static, so these adapter display flags are shared by every instance of this fragment and
     * persist across views.
     */
    public static boolean showChecked = false;
    public static boolean showAll = false;
    public FileAdapter adapter;
    private final BroadcastReceiver closeReceiver = new CloseReceiver();
    public final List<String> selectedNames = new ArrayList<>();
    private final BroadcastReceiver checkboxReceiver = new CheckboxReceiver();
    private final BroadcastReceiver allReceiver=new AllReceiver();
    public boolean activityNotFound=false;
    public String fileExtension=null;
    /**
     * Paths to return to on back; when it is empty, back finishes the activity.
     */
    public final Stack<String> dirStack = new Stack<>();
    /**
     * True while the storage-root list is shown; it is passed to FileAdapter and turned off once a
     * root is opened.
     */
    public boolean selectionMode=false;
    /**
     * The list the adapter displays: directories first, then otherItems appended after sorting.
     */
    private final List<FileItem> listedItems = new ArrayList<>();
    /**
     * Files are gathered here separately so that they sort and appear after all directories.
     */
    private final List<FileItem> otherItems = new ArrayList<>();


   /**
    * Formats a byte count with a unit chosen by powers of 1024. For example, 1536 gives 1.5 kB and
    * 500 gives 500 B.
    */
   private String formatSize(long v) {
       if (v <= 0) return "0 Byte";
       final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
       // Floor of log base 1024. For 1536 this is about 1.06, which truncates to 1 and selects
       // "kB".
       int digitGroups = (int) (Math.log10(v) / Math.log10(1024));
       return new DecimalFormat("#,##0.#").format(v / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
   }

    /**
     * Turns each non-null external files directory into its storage root and lists one entry for
     * the user to open.
     */
    private void showStorageRoots(File[] roots) {
        String [] storage = new String [roots.length];
        int counter = 0;
        String directory = "";
        for (File root : roots) {
            if (root != null) {
                directory = root.getAbsolutePath();
                // strip the app-specific "/Android/data/..." suffix to get the storage root
                int i = directory.indexOf("/Android/data/");
                if (i >= 0 && i <= directory.length())
                    storage [counter] = directory.substring(0, i);
                // counter advances for every non-null root, even one without the suffix, so that
                // slot stays null and indices follow the order of non-null roots.
                counter++;
            }
        }
        // Only the second non-null root, storage[1], the SD card, is listed.
        listedItems.add(new FileItem(getString(R.string.sd_card),"", "", storage[1], "directory_icon"));
        refreshAdapter(showChecked, showAll);
    }

    /**
     * initViews needs getView() and the activity's views, so it runs only once the view exists.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initViews();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view must be focusable and focused for BackKeyListener to receive key events.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(
                new BackKeyListener());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Receivers for the "close", "checkbox" and "all" local broadcasts. All three are
        // unregistered together in onDestroyView().
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(closeReceiver, new IntentFilter("close"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(checkboxReceiver, new IntentFilter("checkbox"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(allReceiver,new IntentFilter("all"));
        // The inflated layout holds the recycler and the current-directory label that initViews
        // looks up.
        return inflater.inflate(R.layout.list_item,container,false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // emptyView was added to the activity's root_view rather than to this fragment's view, so
        // it must be removed here or it would remain after the fragment's view is gone.
        rootView.removeView(emptyView);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(checkboxReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(allReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(closeReceiver);
    }

    @Override
    public void onClick(View view) {
    }

    class AllReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any relist triggered here already rebuilds the adapter with the new flag; the call
            // below covers the storage-root list, where nothing is relisted.
            showAll = intent.getBooleanExtra("all", false);
            // While the storage-root list is shown there is no directory to relist.
            if (currentDir != null) listDirectory(currentDir);
            refreshAdapter(showChecked,showAll);
        }
    }


    class CloseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // listDirectory rebuilds with the old flags first; both flags are then cleared and the
            // adapter is rebuilt again in plain mode.
            closeRequested = intent.getBooleanExtra("close",false);
            if (currentDir != null) listDirectory(currentDir);
            showAll=false;
            showChecked=false;
            refreshAdapter(showChecked,showAll);
        }
    }

    public void initViews() {
        // emptyView is created here and attached to the activity layout; listDirectory later shows
        // or hides it.
        emptyView = new TextView(getContext());
        rootView = getActivity().findViewById(R.id.root_view);
        emptyView.setVisibility(View.VISIBLE);
        rootView.addView(emptyView);
        currentDirView = getView().findViewWithTag("textViewCurrentDir");
        recyclerView = getView().findViewById(R.id.recycler);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);
        storageRoots = ContextCompat.getExternalFilesDirs(getContext(), null);
        // For example, internal storage plus a removable card gives two entries, so the root
        // chooser is shown instead of a listing.
        if(storageRoots.length>1) {
            selectionMode = true;
            currentDirView.setVisibility(View.GONE);
            showStorageRoots(storageRoots);
        }else{
            currentDir = Environment.getExternalStorageDirectory();
            currentDirView.setText(currentDir.getAbsolutePath());
            listDirectory(currentDir);
        }
    }

    public void refreshAdapter(boolean checked, boolean all) {
        // A new adapter resets any selection, so collected names and the failed-open flag are
        // cleared to match.
        selectedNames.clear();
        activityNotFound=false;
        adapter = new FileAdapter(getContext(), R.layout.item_checkbox, listedItems, selectionMode,checked,all);
        adapter.setSelectionListener(new FileBrowserFragment.ItemActionListener());
        // Scrolling is applied before the adapter is set, so the saved position applies to the new
        // item list.
        recyclerView.getLayoutManager().scrollToPosition(this.scrollPosition);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Reads dir's children into FileItems and refreshes the adapter. Directories show a child
     * count and files show a size, with an icon chosen by extension.
     */
    public void listDirectory(File dir) {
        currentDirView.setVisibility(View.VISIBLE);
        // listFiles returns null for a path it cannot read; the loop then throws, the catch below
        // absorbs it, the lists stay empty and the empty-folder message appears.
        File[] files = dir.listFiles();
        listedItems.clear();
        otherItems.clear();
        String lastModified;
        try {
            for (File f : files) {
                lastModified = DateFormat.getDateInstance().format(new Date(f.lastModified()));
                String children = "0";
                if (f.isDirectory()) {
                    File[] file = f.listFiles();
                    int itemSize;
                    if (file != null) {
                        itemSize = file.length;
                    } else
                        itemSize = 0;
                    children = String.valueOf(itemSize);
                    // Pluralises the count, for example "1 item" but "3 items".
                    if (children.equals("1"))
                        children = children + " item";
                    else {
                        children = children + " items";
                    }
                } else {
                    fileExtension = f.getName();
                    // Takes the text after the last dot; a name without a dot yields the whole
                    // name. Matching is case-sensitive, so "PHOTO.JPG" gives "JPG" and gets the
                    // generic file icon.
                    fileExtension = fileExtension.substring(fileExtension.lastIndexOf('.') + 1);
                    switch (fileExtension) {
                        case "jpg", "png", "bmp" ->
                                otherItems.add(new FileItem(f.getName(), formatSize(f.length()), lastModified, f.getAbsolutePath(), "image_icon"));
                        case "mp3", "flac" ->
                                otherItems.add(new FileItem(f.getName(), formatSize(f.length()), lastModified, f.getAbsolutePath(), "music_icon"));
                        default ->
                                otherItems.add(new FileItem(f.getName(), formatSize(f.length()), lastModified, f.getAbsolutePath(), "file_icon"));
                    }
                }

                if (f.isDirectory())
                    listedItems.add(new FileItem(f.getName(),children, lastModified, f.getAbsolutePath(), "directory_icon"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // directories first, then files, each group sorted
        Collections.sort(listedItems);
        Collections.sort(otherItems);
        listedItems.addAll(otherItems);

        // An empty result shows both a short snackbar and the centered empty-folder text in the
        // activity layout.
        if (listedItems.isEmpty()) {
            Snackbar.make(rootView, getString(R.string.empty_folder), Snackbar.LENGTH_SHORT).show();
            emptyView.setText(getString(R.string.empty_folder));
            emptyView.setTextSize(20F);
            emptyView.setTypeface(Typeface.create("sans-serif-medium", Typeface.ITALIC));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            emptyView.setLayoutParams(params);
            emptyView.setVisibility(View.VISIBLE);
        } else if (emptyView.isShown()) {
            emptyView.setVisibility(View.GONE);
        }
        refreshAdapter(showChecked, showAll);
    }


    class CheckboxReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            showChecked = intent.getBooleanExtra("check", false);
            if (currentDir != null) listDirectory(currentDir);
            refreshAdapter(showChecked,showAll);
        }
    }

    /**
     * Handles only back-key presses. It leaves check/all display mode, then goes to the previous
     * directory or finishes the activity.
     */
    class BackKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if(event.getAction() == KeyEvent.ACTION_DOWN){
                if(keyCode == KeyEvent.KEYCODE_BACK){
                    if (emptyView!=null)
                        emptyView.setVisibility(View.GONE);
                    // Leaving check/all mode relists the current directory, and the code below
                    // still pops a level, so a single back press does both.
                    if (showChecked || showAll){
                        showAll=false;
                        showChecked=false;
                        if (currentDir != null) {
                            listDirectory(currentDir);
                            adapter.notifyDataSetChanged();
                            currentDirView.setText(currentDir.getAbsolutePath());
                        }
                    }
                    // Nothing left to return to, so the host activity is closed and the key is
                    // consumed.
                    if (dirStack.isEmpty()) {
                        ((TabLayoutActivity)getActivity()).finish();
                        return true;
                    }
                    currentDir = new File(dirStack.pop());
                    listDirectory(currentDir);
                    adapter.notifyDataSetChanged();
                    currentDirView.setText(currentDir.getAbsolutePath());
                    return true;
                }
            }
            return false;
        }
    }

    class ItemActionListener implements FileAdapter.FileSelectionListener {

        @Override
        public void onItemClick(String path) {
            // Saves where the user was scrolled so the rebuilt adapter can return there.
            scrollPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            // On the storage-root list there is no current directory to remember, so lastDirPath
            // keeps its previous value.
            if(currentDir!=null && !selectionMode) {
                lastDirPath = currentDir.getAbsolutePath();
            }
            File editFile = new File(path);
            // whether the storage-root list was shown when this directory was opened
            boolean wasSelectionMode = false;

            // Opening a directory from the root list turns selection mode off, since a real
            // listing follows.
            if (editFile.isDirectory()) {
                currentDir = new File(path);
                wasSelectionMode = selectionMode;
                if (dirStack.isEmpty() && selectionMode)
                    selectionMode = false;
                listDirectory(currentDir);
                adapter.notifyDataSetChanged();
                currentDirView.setText(currentDir.getAbsolutePath());
            } else {
                try {
                    fileExtension = editFile.getName();
                    fileExtension = fileExtension.substring(fileExtension.lastIndexOf('.') + 1);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // The content URI comes from FileProvider and the MIME type from the
                    // extension; an unknown extension gives a null type.
                    intent.setDataAndType(FileProvider.getUriForFile(getContext(), "com.explorer.file.manager.provider",editFile),
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                }catch(Exception e){
                    Snackbar.make(rootView, getString(R.string.activity_not_found), Snackbar.LENGTH_SHORT).show();
                    activityNotFound=true;
                }
            }

            // A directory opened from a normal listing records the previous path. One opened from
            // the root list records nothing, so back from that first directory finishes the
            // activity.
            if (!activityNotFound && !wasSelectionMode && editFile.isDirectory())
                dirStack.push(lastDirPath);
            else if(selectionMode)
                selectionMode = false;
        }

        @Override
        public void onSelectionChanged(List<FileItem> s) {
            // Outside selection mode, copies the selected names into selectedNames and then
            // empties the list the adapter passed in.
            if(!selectionMode) {
                for (int i = 0; i < s.size(); i++)
                    selectedNames.add(s.get(i).getName());
                s.clear();
                requireActivity();
                getString(R.string.option);
                s.size();
            }
        }
    }
}
