/*
 * Android fragment that browses device storage in a RecyclerView. When more than one external
 * files directory exists it starts from a list of storage roots; otherwise it opens external
 * storage directly. loadDirectory fills the shared items list, and refreshAdapter builds a new
 * FileAdapter over it each time. Clicks return through AdapterListener, which either descends into
 * a directory (pushing the parent path onto history) or opens a file in another app through a
 * FileProvider URI. The Back key pops history, and three local broadcasts ("close", "checkbox",
 * "all") set the static mode flags and reload the current directory.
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

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.filemanager.adapter.FileAdapter;
import app.filemanager.model.FileItem;
import renvavia.filemanager.hsphubstore.R;
import renvavia.filemanager.hsphubstore.SDCARDUI.TabLayoutActivity;


public class FileManagerFragment extends Fragment implements View.OnClickListener {

    /**
     * Entries the adapter shows; each new FileAdapter gets this same list, so clearing or
     * refilling it changes what is displayed. It holds the storage roots while the root list is
     * shown, otherwise directories followed by files.
     */
    private final List<FileItem> items = new ArrayList<>();
    /**
     * Scratch list for non-directory entries, sorted on its own and appended after the directories
     * in loadDirectory.
     */
    private final List<FileItem> fileItems = new ArrayList<>();

    public FileAdapter adapter;
    public RecyclerView recyclerView;

    /**
     * Names copied from the adapter's selection; emptied on every adapter rebuild.
     */
    public final List<String> selectedNames = new ArrayList<>();

    public File currentDir;
    /**
     * Directory left by the last click; it is pushed onto history only when that click opened a
     * directory not chosen from the root list.
     */
    public String previousPath;

    public boolean closed;
    public boolean activityNotFound = false;
    /**
     * True while the storage-root list is on screen; the first click from that list clears it.
     */
    public boolean multipleRoots = false;

    /**
     * Static, so these mode flags are shared by all instances of this fragment in the process.
     */
    public static boolean showChecked;
    public static boolean showAll;

    public TextView pathView;
    public TextView emptyView;

    public String extension = null;
    public LinearLayout rootLayout;

    /**
     * Parent paths for the Back key, most recent on top; when the stack is empty, Back finishes
     * the activity.
     */
    public final Stack<String> history = new Stack<>();

    private File[] storageRoots;

    // 各ストレージのルートは "/Android/data/" の手前までのパス
    private void addStorageRoots(File[] roots) {
        // One slot per root: the first non-null root becomes internal storage and the second the
        // SD card. The counter advances only for non-null roots.
        String[] rootPaths = new String[roots.length];

        int i = 0;
        for (File root : roots) {
            if (root != null) {

                String absPath = root.getAbsolutePath();
                int index = absPath.indexOf("/Android/data/");

                // A root whose path lacks "/Android/data/" leaves its slot null.
                if (index >= 0 && index <= absPath.length()) {
                    rootPaths[i] = absPath.substring(0, index);
                }

                ++i;
            }
        }

        items.add(new FileItem(getString(R.string.internal_storage), "", "", rootPaths[0], "directory_icon"));

        if (rootPaths[1] != null) {
            items.add(new FileItem(getString(R.string.sd_card), "", "", rootPaths[1], "directory_icon"));
        }

        // currentDir is still null at this point, so the receivers and the Back key have no
        // directory to reload.
        refreshAdapter(showChecked, showAll);

    }

    private String formatSize(long size) {
        // Non-positive sizes return early because the logarithm below is undefined for them.
        if (size <= 0) {
            return "0 Byte";
        }

        // Takes the truncated base-1024 logarithm as the unit index. For 1536: 3.186 / 3.010 ≈
        // 1.06, giving index 1, and 1536 / 1024 = 1.5, giving "1.5 kB". For 1000: ≈ 0.997, giving
        // index 0 and "1,000 B".
        int unitIndex = (int) (Math.log10(size) / Math.log10(1024));
        String formattedSize = new DecimalFormat("#,##0.#").format(size / Math.pow(1024, unitIndex));
        String[] fileSize = {"B", "kB", "MB", "GB", "TB"};
        return formattedSize + " " + fileSize[unitIndex];
    }

    public static FileManagerFragment newInstance() {
        return new FileManagerFragment();
    }
    private final BroadcastReceiver closeReceiver = new CloseReceiver();
    private final BroadcastReceiver checkboxReceiver = new CheckboxReceiver();
    private final BroadcastReceiver allReceiver = new AllReceiver();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setupViews();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The root view needs focus in touch mode for BackKeyListener to receive key events.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new BackKeyListener());
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Each receiver registered here is unregistered again in onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(closeReceiver, new IntentFilter("close"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(checkboxReceiver, new IntentFilter("checkbox"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(allReceiver, new IntentFilter("all"));

        return inflater.inflate(
                R.layout.list_item,
                container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the label that setupViews added to the activity's root_view; each new view adds
        // a fresh one.
        rootLayout.removeView(emptyView);

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(checkboxReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(allReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(closeReceiver);

    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Called from onViewCreated, because it needs both the fragment's view (path label,
     * RecyclerView) and the activity's root_view.
     */
    public void setupViews() {
        emptyView = new TextView(getContext());
        rootLayout = getActivity().findViewById(R.id.root_view);

        emptyView.setVisibility(View.VISIBLE);
        rootLayout.addView(emptyView);

        pathView = getView().findViewWithTag("textViewCurrentDir");

        recyclerView = getView().findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());

        storageRoots = androidx.core.content.ContextCompat.getExternalFilesDirs(getContext(), null);

        // Several external files directories mean a secondary storage volume is present; the user
        // then picks a root first, and the path label stays hidden until a directory is opened.
        if (storageRoots.length > 1) {
            multipleRoots = true;
            pathView.setVisibility(View.GONE);
            addStorageRoots(storageRoots);
        } else {
            // With a single volume the root list is never shown.
            currentDir = Environment.getExternalStorageDirectory();
            pathView.setText(currentDir.getAbsolutePath());
            loadDirectory(currentDir);
        }

    }

    /**
     * Builds a fresh adapter instead of notifying the old one. It also clears selectedNames and
     * activityNotFound, which onItemClick relies on.
     */
    public void refreshAdapter(boolean checked, boolean all) {

        selectedNames.clear();
        activityNotFound = false;

        adapter = new FileAdapter(getContext(), R.layout.item_checkbox, items, multipleRoots, checked, all);
        adapter.setSelectionListener(new AdapterListener());
        // Restores the first visible position saved by the last click; it is zero until a click
        // has happened.
        recyclerView.getLayoutManager().scrollToPosition(scrollPosition);

        recyclerView.setAdapter(adapter);

    }

    public int scrollPosition;
    public void loadDirectory(File dir) {
        pathView.setVisibility(View.VISIBLE);

        // listFiles returns null for an unreadable path; the loop then throws, the catch swallows
        // the exception, and the folder is shown as empty.
        File[] dirs = dir.listFiles();
        items.clear();
        fileItems.clear();

        try {
            for (File file : dirs) {
                DateFormat dateFormat = DateFormat.getDateInstance();
                String lastModified = dateFormat.format(new Date(file.lastModified()));

                if (file.isDirectory()) {
                    File[] files = file.listFiles();

                    // A subdirectory that cannot be listed counts as 0; the label reads "1 item"
                    // or, for example, "3 items".
                    int childCount = 0;
                    if (files != null) {
                        childCount = files.length;
                    }

                    String item;
                    item = String.valueOf(childCount);

                    if (childCount == 1) item += " item";
                    else item += " items";

                    items.add(new FileItem(file.getName(), item, lastModified, file.getAbsolutePath(), "directory_icon"));

                } else {
                    extension = file.getName();
                    // Keeps the text after the last dot; a name without a dot yields the whole
                    // name. The checks below are case-sensitive, so "PHOTO.JPG" gets file_icon.
                    extension = extension.substring(extension.lastIndexOf('.') + 1);

                    if (extension.equals("jpg") || extension.equals("png") || extension.equals("bmp")) {
                        fileItems.add(new FileItem(file.getName(), formatSize(file.length()), lastModified, file.getAbsolutePath(), "image_icon"));
                    } else if (extension.equals("mp3") || extension.equals("flac")) {
                        fileItems.add(new FileItem(file.getName(), formatSize(file.length()), lastModified, file.getAbsolutePath(), "music_icon"));
                    } else {
                        fileItems.add(new FileItem(file.getName(), formatSize(file.length()), lastModified, file.getAbsolutePath(), "file_icon"));
                    }

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each list uses FileItem's natural ordering, and directories always precede files.
        Collections.sort(items);
        Collections.sort(fileItems);

        items.addAll(fileItems);

        // An empty folder shows a Snackbar and styles emptyView as a centered italic label;
        // otherwise the label is hidden only if it is currently shown.
        if (items.isEmpty()) {

            Snackbar.make(rootLayout, getString(R.string.empty_folder), Snackbar.LENGTH_SHORT)
                    .show();

            emptyView.setText(getString(R.string.empty_folder));
            emptyView.setTextSize(20);
            emptyView.setTypeface(Typeface.create("sans-serif-medium", Typeface.ITALIC));

            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParam.gravity = Gravity.CENTER;

            emptyView.setLayoutParams(layoutParam);
            emptyView.setVisibility(View.VISIBLE);
        } else if (emptyView.isShown()) {
            emptyView.setVisibility(View.GONE);
        }

        // Every load ends with a new adapter that uses the current static flags.
        refreshAdapter(showChecked, showAll);

    }

    class CloseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            closed = intent.getBooleanExtra("close", false);
            // While the storage-root list is shown there is no directory to reload.
            if (currentDir != null) loadDirectory(currentDir);

            // loadDirectory has already rebuilt the adapter with the old flags; clearing them and
            // rebuilding again leaves both modes off, on the root list as well.
            showAll = false;
            showChecked = false;
            refreshAdapter(false, false);

        }
    }

    class CheckboxReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag is set before loadDirectory so that its rebuild already uses it; the second
            // refreshAdapter matters on the root list, where nothing is reloaded.
            showChecked = intent.getBooleanExtra("check", false);
            if (currentDir != null) loadDirectory(currentDir);

            refreshAdapter(showChecked, showAll);
        }
    }

    class AllReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Same order as CheckboxReceiver, for the other flag.
            showAll = intent.getBooleanExtra("all", false);

            if (currentDir != null) loadDirectory(currentDir);

            refreshAdapter(showChecked, showAll);

        }
    }

    class AdapterListener implements FileAdapter.FileSelectionListener {

        @Override
        public void onItemClick(final String path) {
            // Saved before any reload so that the next refreshAdapter returns to the same scroll
            // position.
            scrollPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

            // Not recorded while the root list is shown.
            if (currentDir != null && !multipleRoots)
                previousPath = currentDir.getAbsolutePath();
            final File file = new File(path);
            boolean fromRoots = false;

            if (file.isDirectory()) {
                FileManagerFragment.this.currentDir = new File(path);
                // fromRoots marks a click made from the root list, and multipleRoots is cleared
                // before loading so the new adapter is built in directory mode. For example, the
                // first click on the internal-storage root sets currentDir, pushes nothing, and a
                // later Back from there finishes the activity.
                fromRoots = multipleRoots;
                if (history.isEmpty() && multipleRoots) multipleRoots = false;
                loadDirectory(FileManagerFragment.this.currentDir);
                // This is the adapter that refreshAdapter just created inside loadDirectory.
                adapter.notifyDataSetChanged();
                pathView.setText(FileManagerFragment.this.currentDir.getAbsolutePath());

            } else {

                try {
                    extension = file.getName();
                    extension = extension.substring(extension.lastIndexOf('.') + 1);
                    // 選択したものがファイルだった時，アプリの外へ起動
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);

                    // The MIME type comes from the extension via MimeTypeMap; getUriForFile
                    // requires the authority to match a FileProvider declared by the app.
                    intent.setDataAndType(FileProvider.getUriForFile(getContext(), "com.explorer.file.manager.provider", file), MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
                    // The read grant lets the receiving app read the content URI.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    startActivity(intent);

                } catch (Exception e) {
                    // Reached when getUriForFile rejects the path or startActivity finds no
                    // handler; the flag blocks the history push below.
                    Snackbar.make(rootLayout, getString(R.string.activity_not_found), Snackbar.LENGTH_SHORT)
                            .show();

                    activityNotFound = true;

                }

            }

            // For a directory, loadDirectory has already reset activityNotFound through
            // refreshAdapter, so only fromRoots decides the push; opening a file never pushes.
            if (!activityNotFound && !fromRoots && file.isDirectory()) {
                history.push(previousPath);
            } else {
                if (multipleRoots)
                    multipleRoots = false;
            }

        }

        @Override
        public void onSelectionChanged(List<FileItem> fileItems) {
            // Ignored on the root list. The parameter shadows the field fileItems, so it is the
            // adapter's list that is emptied after its names are copied.
            if (!multipleRoots) {

                for (int i = 0; i < fileItems.size(); ++i) {
                    selectedNames.add(fileItems.get(i).getName());
                }
                fileItems.clear();

                FileManagerFragment.this.requireActivity();

                getString(R.string.option);
                fileItems.size();
            }
        }
    }

    class BackKeyListener implements View.OnKeyListener {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Handles only the key-down of Back; other keys return false and fall through to
            // default handling.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {

                    if (emptyView != null) {
                        emptyView.setVisibility(View.GONE);
                    }

                    // Leaving a mode does not consume the press, so the same Back also goes up a
                    // level or finishes the activity.
                    if (showChecked || showAll) {
                        showChecked = false;
                        showAll = false;

                        if (currentDir != null) {
                            loadDirectory(currentDir);

                            adapter.notifyDataSetChanged();
                            pathView.setText(currentDir.getAbsolutePath());
                        }
                    }

                    // An empty history means the top directory or the root list is showing, so the
                    // hosting activity is closed.
                    if (history.isEmpty()) {
                        ((TabLayoutActivity) getActivity()).finish();
                        return true;
                    }

                    // Pops the path pushed by the click that opened the current directory.
                    currentDir = new File(history.pop());

                    loadDirectory(currentDir);
                    adapter.notifyDataSetChanged();
                    pathView.setText(currentDir.getAbsolutePath());

                    return true;
                }

            }
            return false;
        }
    }

}
