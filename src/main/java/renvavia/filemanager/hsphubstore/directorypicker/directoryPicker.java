/*
 * Lets the user browse storage and return a folder or file path to the calling activity. onCreate
 * reads options from intent extras keyed by PickerExtras, builds the list of storage roots, and
 * wires the back, cancel and confirm buttons. It then offers the roots in a spinner, and choosing
 * one sets rootPath and loads it. loadDirectory refills items and swaps in a new FolderAdapter. It
 * lists subfolders, or in recursive mode every matching file found by a background walk. The
 * search box filters the loaded items without changing them, and the menu can create a folder
 * under currentPath.
 */
package renvavia.filemanager.hsphubstore.directorypicker;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import renvavia.filemanager.hsphubstore.R;

public class directoryPicker extends AppCompatActivity implements SearchView.OnQueryTextListener{

    /**
     * Static so FolderAdapter can read it when a file tap ends the picker; it is 0 unless an
     * intent supplies resultCodeExtra, and a value set by one launch stays in the process until a
     * later launch replaces it.
     */
    static int resultCode;

    boolean recursive = false;
    /**
     * An empty array means no filtering, so every file counts as a match.
     */
    String[] extensionFilters= {};

    ArrayList<String> storageRoots=new ArrayList<>();

    /**
     * Set only when a spinner item is selected; the back button will not climb to a parent that
     * does not start with it.
     */
    String rootPath="";
    String currentPath="";

    ImageButton backButton;

    TextView locationText;

    RecyclerView recyclerView;

    ArrayList<FileItem> items=new ArrayList<>();


    String defaultFolderName="";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.directorypicker);

        backButton =findViewById(R.id.back);
        Button cancelButton=findViewById(R.id.cancel);
        Button confirmButton=findViewById(R.id.confirm);
        locationText =findViewById(R.id.location);

        // Three root modes: internal-only keeps just the primary external storage directory;
        // secondary-roots keeps only existing candidates from getStorageRoots; otherwise the
        // primary directory is always added, after those candidates when externalRootsExtra is
        // true.
        if(getIntent().hasExtra(PickerExtras.internalOnlyExtra+"")&&getIntent()
                .getBooleanExtra(PickerExtras.internalOnlyExtra+"",false))
        {
            storageRoots.add(Environment.getExternalStorageDirectory().getPath());
        }
        else if(getIntent().hasExtra(PickerExtras.secondaryRootsExtra+"")&&getIntent().getBooleanExtra(PickerExtras.secondaryRootsExtra+"",false))
        {
            for(String x:getStorageRoots())
            {
                if(!x.isEmpty())
                {
                    // A candidate may be a colon-separated list; each piece is tested on its own
                    // and kept only if it exists and is not already listed.
                    if(!x.contains(":"))
                    {
                        if(new File(x).exists())
                        {
                            if(!storageRoots.contains(x))
                                storageRoots.add(x);
                        }
                    }
                    else
                    {
                        for(String y:x.split(":"))
                        {
                            if(new File(y).exists())
                            {
                                if(!storageRoots.contains(y))
                                    storageRoots.add(y);
                            }
                        }
                    }
                }
            }

        }
        else
        {
            if(getIntent().hasExtra(PickerExtras.externalRootsExtra+"")&&getIntent()
                    .getBooleanExtra(PickerExtras.externalRootsExtra+"",false))
            {
                for(String x:getStorageRoots())
                {
                    if(!x.isEmpty())
                    {
                        // Same colon split and existence test as the secondary-roots branch, with
                        // the two cases checked in the other order.
                        if(x.contains(":"))
                        {
                            for(String y:x.split(":"))
                            {
                                if(new File(y).exists())
                                {
                                    if(!storageRoots.contains(y))
                                        storageRoots.add(y);
                                }
                            }
                        }
                        else
                        {
                            if(new File(x).exists())
                            {
                                if(!storageRoots.contains(x))
                                    storageRoots.add(x);
                            }
                        }
                    }
                }

            }
            // Added even if a candidate already equals it; duplicates are removed once all roots
            // are collected.
            storageRoots.add(Environment.getExternalStorageDirectory().getPath());
        }

        if(getIntent().hasExtra(PickerExtras.defaultFolderExtra+""))
            defaultFolderName=getIntent().getStringExtra(PickerExtras.defaultFolderExtra+"");

        if(getIntent().hasExtra(PickerExtras.recursiveExtra+""))
            recursive=getIntent().getBooleanExtra(PickerExtras.recursiveExtra+"",false);

        // Entries are used without a leading dot: "pdf" matches any name that contains ".pdf".
        if(getIntent().hasExtra(PickerExtras.extensionsExtra+""))
            extensionFilters=getIntent().getStringArrayExtra(PickerExtras.extensionsExtra+"");


        if(getIntent().hasExtra(PickerExtras.resultCodeExtra+""))
            resultCode =getIntent().getIntExtra(PickerExtras.resultCodeExtra+"",0);

        if(getSupportActionBar()!=null)
            getSupportActionBar().setTitle(getResources().getString(R.string.selectfolder));

        recyclerView = findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager=new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        backButton.setOnClickListener(p1 ->
        {
            // Climbs one level only while the parent still starts with rootPath. With root
            // /storage/sdcard1 and current /storage/sdcard1/DCIM, the parent /storage/sdcard1
            // passes and loads; from the root, the parent /storage fails and the toast shows. A
            // currentPath that no longer exists makes the tap do nothing.
            if(new File(currentPath).exists())
            {
                if(new File(currentPath).getParent().startsWith(rootPath)) {
                    loadDirectory(new File(currentPath).getParent());
                }
                else
                {
                    Toast toast= Toast.makeText(directoryPicker.this,"Can't back to the root.",Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                }
            }
        });

        cancelButton.setOnClickListener(p1 -> finish());

        confirmButton.setOnClickListener(p1 ->
        {
            // currentPath is empty only until a directory has been loaded, as when no storage root
            // was found.
            if (currentPath.isEmpty()) {
                Toast toast = Toast.makeText(directoryPicker.this, "Please Choose a Directory.", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                Intent intent = new Intent();

                intent.putExtra(PickerExtras.resultPathExtra + "", currentPath);

                // Returns the folder being viewed, not a tapped row; file taps return through
                // FolderAdapter instead.
                setResult(resultCode, intent);

                finish();
            }
        });

        // Copying through a HashSet drops duplicate roots but also their order, so the spinner
        // order, and which root loads first, follow hash order. The reassignment has to come
        // before the spinner adapter is built on this list.
        storageRoots=new ArrayList<String>(new HashSet<String >(storageRoots));

        Spinner spinner=findViewById(R.id.spinner);

        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this,R.layout.spinner_item,storageRoots);

        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // rootPath, which bounds the back button, is reset before the new root is loaded.
                rootPath = storageRoots.get(position);
                loadDirectory(storageRoots.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        // With no roots nothing loads and currentPath stays empty, which the confirm button
        // rejects.
        if(storageRoots.size()>0) {
            loadDirectory(storageRoots.get(0));
        }

    }

    /**
     * Rebuilds items for path. Recursive mode gives, once its walk ends, a flat list of every
     * matching file beneath path. Otherwise only the immediate subdirectories are listed. A path
     * that cannot be listed yields an empty list.
     */
    public void loadDirectory(String path)
    {
        // currentPath changes first, so a background walk started for an earlier path sees the
        // change and drops its result.
        this.currentPath =path;
        locationText.setText(path);
        items.clear();

        if(recursive)
        {
            // Disabled in recursive mode and never re-enabled, since recursive is set only in
            // onCreate and the recursive list is flat.
            backButton.setClickable(false);

            // A whole volume can take long to walk, so the walk runs off the main thread into its
            // own list. Its rows are shown when it ends, unless another folder was loaded since or
            // an earlier walk of this folder already filled the list.
            final ArrayList<FileItem> found = new ArrayList<>();
            new Thread(() -> {
                // listFiles() returns null for an unreadable path or one that is not a directory,
                // which leaves found empty.
                if(new File(path).listFiles()!=null) {
                    for (File file : new File(path).listFiles()) {
                        if (!file.isFile())
                        {
                            addFilesRecursively(file, found);
                        }
                        else
                        {
                            // The filter tests containment, not the ending: with filter "pdf",
                            // both "a.pdf" and "a.pdf.bak" are kept.
                            if (extensionFilters.length > 0) {
                                for(String extension:extensionFilters)
                                {
                                    if(file.getName().contains("."+extension))
                                        found.add(new FileItem(file.getName(), file.getAbsolutePath()));
                                }
                            } else
                                found.add(new FileItem(file.getName(), file.getAbsolutePath()));
                        }
                    }
                }
                // Views and items are touched only on the main thread; found belongs to the walker
                // thread until this hand-off.
                runOnUiThread(() -> {
                    if (path.equals(currentPath) && items.isEmpty()) {
                        items.addAll(found);
                        Collections.sort(items, new NameComparator());
                        recyclerView.setAdapter(new FolderAdapter(this, items));
                    }
                });
            }).start();

        }
        else
        {
            // Only subdirectories are listed here; files appear only in recursive mode.
            if(new File(path).listFiles()!=null) {
                for (File file : new File(path).listFiles())
                    if (file.isDirectory())
                        items.add(new FileItem(file.getName(), file.getAbsolutePath()));
            }
        }
        // In recursive mode this runs right after the walk starts, while items is still empty, so
        // an empty list shows until the walk's rows arrive.
        try {
            Collections.sort(items, new NameComparator());
            RecyclerView.Adapter adapter = new FolderAdapter(this, items);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
        catch (Exception e)
        {
            e.getStackTrace();
        }

    }

    /**
     * Depth-first walk that appends matching files to found, with no depth limit.
     */
    public void addFilesRecursively(File file, ArrayList<FileItem> found)
    {
        // listFiles() is null for directories that cannot be read
        if(file!=null && file.listFiles()!=null)
            for (File file1 : file.listFiles())
                if (file1.isFile()) {
                    // Same containment test as in loadDirectory, applied at every depth;
                    // directories are walked into but never listed themselves, and entries that
                    // are neither files nor directories are skipped.
                    if (extensionFilters.length > 0) {
                        for(String extension:extensionFilters)
                        {
                            if(file1.getName().contains("."+extension))
                                found.add(new FileItem(file1.getName(), file1.getAbsolutePath()));
                        }
                    } else
                        found.add(new FileItem(file1.getName(), file1.getAbsolutePath()));
                }
                else if(file1.isDirectory())
                    addFilesRecursively(file1, found);
    }

    /**
     * Four environment variables, each turned into an empty string when unset, then four fixed
     * paths; callers skip empty entries and keep only paths that exist.
     */
    public String[] getStorageRoots() {
        return new String[]{System.getenv("SECONDARY_STORAGE")!=null? System.getenv("SECONDARY_STORAGE"):"",
                System.getenv("EXTERNAL_STORAGE_DOCOMO")!=null? System.getenv("EXTERNAL_STORAGE_DOCOMO"):"",
                System.getenv("EXTERNAL_SDCARD_STORAGE")!=null? System.getenv("EXTERNAL_SDCARD_STORAGE"):"",
                System.getenv("EXTERNAL_SD_STORAGE")!=null? System.getenv("EXTERNAL_SD_STORAGE"):"","/storage/extSdCard","/storage/sdcard1",
                "/storage/usbcard1","/storage/sdcard0"};
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main1, menu);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        // Every change to the query text then reaches onQueryTextChange on this activity.
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submit handling to the SearchView; filtering already happens on
        // each keystroke.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {

        // Case-insensitive substring match over the loaded items; items itself is untouched, so
        // clearing the query (an empty string matches every name) brings back the full list. The
        // new adapter's taps use the filtered positions.
        ArrayList<FileItem> matched= new ArrayList<>();
        for (int i=0;i<items.size();i++)
        {
            if(items.get(i).getName().toLowerCase().contains(s.toLowerCase()))
            {
                matched.add(items.get(i));
            }
        }
        RecyclerView.Adapter adapter = new FolderAdapter(this, matched);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up in the action bar acts like the back key.
        if(item.getItemId()==android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        if(id==R.id.createfodler)
        {
            final EditText editText=new EditText(this);
            editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            editText.setText(defaultFolderName);
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setTitle(R.string.createfodler);
            builder.setView(editText);
            builder.setPositiveButton(R.string.create, (dialog, which) -> {
                // Rejects names made only of spaces, newlines and carriage returns; the name used
                // then has newlines turned into spaces and carriage returns removed, so
                // "New\r\nFolder" becomes "New Folder".
                if(!editText.getText().toString().isEmpty()&&!editText.getText().toString().replace(" ","").replace("\n","").replace("\r","").isEmpty()) {
                    Toast toast; File file;
                    file=new File(currentPath+File.separator+editText.getText().toString().replace("\n"," ").replace("\r",""));

                    if(file.exists())
                        toast=Toast.makeText(this,"Sorry. The Directory is exists.",Toast.LENGTH_SHORT);
                    else if(file.mkdir()) {
                        loadDirectory(currentPath);
                        toast = Toast.makeText(this, "Created successful.", Toast.LENGTH_SHORT);
                    }
                    else
                        toast=Toast.makeText(this,"Couldn't Create Directory please try again .",Toast.LENGTH_SHORT);

                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                }
                else
                {
                    Toast toast = Toast.makeText(this, "please insert name.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
            // Not cancelable, so only the dialog's buttons close it.
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
            builder.create().show();
        }

        return super.onOptionsItemSelected(item);
    }

    class NameComparator implements java.util.Comparator<FileItem>
    {

        public int compare(FileItem p1, FileItem p2) {
            // Plain String.compareTo, so the order is case-sensitive by char value: "Zeta" sorts
            // before "alpha".
            return p1.getName().compareTo(p2.getName());
        }
    }
}
