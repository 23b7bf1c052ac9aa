/*
 * Lists the files and folders under the external storage root, lets the user select entries one by
 * one or all at once, filters them by name, and moves or copies them to a folder picked in the
 * system document tree picker. A granted storage permission triggers loadDirectory, which rebuilds
 * fileItems and the selection, and updateAdapter then shows them. The move and copy buttons open
 * the picker, and onActivityResult maps the picked tree URI to a file path and checks free space.
 * If the selection fits, needsRefresh is set, and onPostResume opens the TransferFragment. The
 * listing, the selection and the copy flag are public static fields, so other classes can reach
 * them.
 */
package renvavia.filemanager.hsphubstore.RENVAVIA;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.MenuItemCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import renvavia.filemanager.hsphubstore.R;

public class MainActivity extends AppCompatActivity implements RenameDialogFragment.RenameListener, SearchView.OnQueryTextListener, DialogInterface.OnDismissListener {
	/**
	 * Free space is block size times the number of available blocks. Any failure, such as a path
	 * that does not exist, yields 4000 instead of an error.
	 */
	public static Long getAvailableBytes(File file) {
		Long available;
		try {
			StatFs stat = new StatFs(file.getPath());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				available = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
			} else {
				// Each int is widened before multiplying, so 4096-byte blocks times 1,000,000
				// blocks gives 4,096,000,000 instead of overflowing int.
				available = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
			}
			return available;
		} catch (Exception e) {
			return 4000L;
		}
	}
	/**
	 * Absolute paths of the selected entries. loadDirectory clears it on every load, and
	 * select-all fills it.
	 */
	public static ArrayList selectedPaths = new ArrayList<>();
	TextView pathView;
	String currentPath = "";
	RecyclerView.LayoutManager layoutManager;
	PermissionRequester permissionHelper;

	CardView backCard;
	ImageButton backButton;
	CheckBox selectAllCheckBox;
	public static boolean isCopyMode = false;

	/**
	 * Starts at 2 and is only ever incremented, once per move or copy click, including clicks with
	 * an empty selection.
	 */
	int clickCount = 2;
	String targetPath;
	/**
	 * Back navigation stops here, because neither back path goes to a folder whose path does not
	 * start with this prefix.
	 */
	static String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
	static DocumentFile documentFile;
	static String selectedPath;
	boolean isStarted = false;
	Toolbar toolbar;
	RecyclerView recyclerView;
	/**
	 * Stays empty until a load below the root sets it, so the back button does nothing before
	 * then.
	 */
	static String parentPath = "";

	private int fileCount = 0;
	private Long totalSize = 0L;
	Long freeSpace = 0L;
	/**
	 * Sum in bytes of the selected entries, compared against the target's free space in
	 * onActivityResult.
	 */
	Long selectedSize = 0L;

	/**
	 * Set in onActivityResult and consumed in onPostResume, which opens the transfer dialog once
	 * and clears the flag.
	 */
	boolean needsRefresh = false;

	/**
	 * Adds the sizes and the count of all files below the directory to totalSize and fileCount.
	 */
	private Long calculateDirectorySize(File directory) {
		// The method adds to the fields instead of using locals, so callers must zero totalSize
		// and fileCount first. A folder holding files of 10 and 20 bytes plus a subfolder with a
		// 5-byte file returns 35 with fileCount 3. Failures are swallowed, and the partial sum is
		// returned.
		try {
			// listFiles returns null for unreadable folders, and such folders add nothing.
			if (directory.listFiles() != null) for (File listFile : directory.listFiles()) {
				if (listFile.isFile()) {
					totalSize += listFile.length();
					++fileCount;
				} else if (listFile.isDirectory())
					calculateDirectorySize(listFile);
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
		return totalSize;
	}

	/**
	 * A fresh adapter is built over the static fileItems each time, so whatever loadDirectory left
	 * there is shown.
	 */
	public void updateAdapter() {
		RecyclerView.Adapter<FileListAdapter.FileViewHolder> adapter;
		adapter = new FileListAdapter(this, fileItems);
		recyclerView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Every load empties the selection and selectedSize. With selectAll set, every entry of the
	 * directory is selected and its size added to selectedSize. parentPath is only updated while
	 * the parent still starts with storageRoot.
	 */
	public void loadDirectory(String path, boolean selectAll){

		selectedSize = 0L;
		selectedPaths.clear();
		// setChecked fires the checkbox listener only when the state changes. From that listener
		// the state already matches, so there is no recursion. A call with false while the box is
		// checked runs a nested reload first.
		selectAllCheckBox.setChecked(selectAll);
		currentPath = path;
		pathView.setText(path);
		// At or above the root, such as loading storageRoot itself, the back card is hidden.
		if(storageRoot.length()>= currentPath.length()){
			backCard.setVisibility(View.GONE);
		}else{
			File f = new File(currentPath);
			if(f.getParent().startsWith(storageRoot)){
				parentPath = new File(currentPath).getParent();
				backCard.setVisibility(View.VISIBLE);
			}
		}

		fileItems.clear();
		if(new File(path).listFiles() != null) {
			for (File file : new File(path).listFiles()) {
				// These are reset for each entry because calculateDirectorySize accumulates into
				// them. Without the reset, every entry would carry the totals of all the entries
				// before it.
				totalSize = 0L;
				fileCount = 0;
				if (file.isDirectory()) {
					totalSize = calculateDirectorySize(file);
				} else {
					totalSize = file.length();
				}
				FileItem fileItem = new FileItem(file.getAbsolutePath(), file.getName(), file.isDirectory(), totalSize, fileCount, selectAll);
				fileItems.add(fileItem);
				if(selectAll) {
					selectedPaths.add(file.getAbsolutePath());
					selectedSize += totalSize;
				}
			}
		}
		//sort items
		try{
			// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
			Collections.sort(fileItems, new Comparator<FileItem>() {
				@Override
				public int compare(FileItem p1, FileItem p2) {
					return p1.getName().compareTo(p2.getName());
				}
			});
		}catch(Exception e){
			e.getStackTrace();
		}
	}

	/**
	 * The notification opens intentClass with its declared parent activities on the back stack.
	 */
	public void showNotification(String title, String message, int icon, Activity activity, Class intentClass) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(activity);
		mBuilder.setSmallIcon(icon);
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(message);
		Intent resultIntent = new Intent(activity, intentClass);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(activity);
		stackBuilder.addParentStack(intentClass);
		stackBuilder.addNextIntent(resultIntent);
		// Request code 8 and notification id 8 are fixed, so a later call replaces both the
		// pending intent and the visible notification.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(8,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(8, mBuilder.build());
	}

	/**
	 * The first show uses tag "Fragment_Transfer". Exceptions from the second block are discarded.
	 */
	public void showTransferFragment() {
		FragmentManager manager = getSupportFragmentManager();
		TransferFragment fragment = new TransferFragment();
		fragment.show(manager, "Fragment_Transfer");

		try{
			manager.beginTransaction().commit();
			fragment.show(manager, "fragment_info");
		}catch (Exception e){

		}
	}
	@Override
	public boolean onQueryTextChange(String s) {
		// Case-insensitive substring match over the full listing. fileItems itself is left intact,
		// so an empty query matches and shows every entry.
		ArrayList<FileItem> matched = new ArrayList<FileItem>();
		for (int index = 0; index < fileItems.size(); index++) {
			if (fileItems.get(index).getName().toLowerCase().contains(s.toLowerCase())) {
				matched.add(fileItems.get(index));
			}
		}
		RecyclerView.Adapter<FileListAdapter.FileViewHolder> adapter;
		adapter = new FileListAdapter(this, matched);
		recyclerView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		// Returning false leaves any further handling of the query to the SearchView.
		return false;
	}
	@Override
	public boolean onQueryTextSubmit(String s) {
		return false;
	}
	@Override
	public void onRenamed() {
		// Reloads the folder so the new name appears. This also clears the selection and unchecks
		// select-all.
		loadDirectory(currentPath, false);
		updateAdapter();
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_searcher_move_to_sd_,menu);
		SearchView searchView = (SearchView) MenuItemCompat
		.getActionView(menu.findItem(R.id.action_search));
		// Typing in the search field calls onQueryTextChange on this activity.
		searchView.setOnQueryTextListener(this);
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1290 is the request code used by both the move and the copy buttons.
		if (requestCode == 1290) {
			// No result data, as when the picker is cancelled, shows a toast and changes nothing.
			if (data == null) {
				//Permission not granted
				Toast t = Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_6), Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
				return;
			}
			Uri treeUri = data.getData();
			// documentFile is kept as static state for the picked tree.
			documentFile = DocumentFile.fromTreeUri(this, treeUri);
			try {
				grantUriPermission(getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			} catch (Exception e) {
				e.getStackTrace();
			}
			try {
				//List all existing permissions
				final ContentResolver resolver = getContentResolver();
				List<UriPermission> grantedUriPermissions = resolver.getPersistedUriPermissions();
				// Persisted grants whose tree has the same name as the picked one are released
				// before the new grant is taken.
				for (UriPermission permission : grantedUriPermissions) {
					//If user select already given permission, it will release and give it again
					if (documentFile.getName().equals(DocumentFile.fromTreeUri(this, permission.getUri()).getName())) {
						resolver.releasePersistableUriPermission(permission.getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					}
				}
			} catch (Exception e) {
				e.getStackTrace();
			}

			//Ask for permission
			try {
				ContentResolver contentResolver = getContentResolver();
				int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
				// Taking a persistable grant keeps read and write access to the tree after the app
				// restarts.
				contentResolver.takePersistableUriPermission(treeUri, takeFlags);
			} catch (Exception e) {
				e.getStackTrace();
			}

			//If given external storage
			targetPath = "";
			// For "primary:Download", targetPath is the external storage directory plus
			// "/Download". For "1234-5678:Music", the volume root is "/storage/1234-5678" and
			// targetPath "/storage/1234-5678/Music". For "1234-5678:", both are
			// "/storage/1234-5678". storageRoot, the limit of back navigation, stays as it is.
			if (documentFile.getUri().getLastPathSegment() != null &&
			!documentFile.getUri().getLastPathSegment().isEmpty()) {
				//Check if primary storage is selected
				if (documentFile.getUri().getLastPathSegment()
				.startsWith("primary")) {
					String path = "";
					if (documentFile.getUri().getLastPathSegment().split(":").length > 1)
						path = documentFile.getUri().getLastPathSegment().split(":")[1];
					storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
					targetPath = (new StringBuilder().append(storageRoot).append(path.isEmpty() ? path : File.separator+path)).toString();
				} else {
					String path = "";
					if (documentFile.getUri().getLastPathSegment().split(":").length > 1)
						path = documentFile.getUri().getLastPathSegment().split(":")[1];
					String volumeRoot = (new StringBuilder().append("/storage").append(File.separator).append(documentFile.getUri().getLastPathSegment().split(":").length > 1 ? documentFile.getUri().getLastPathSegment().split(":")[0] : (documentFile.getUri().getLastPathSegment().replace(":", "")))).toString();
					targetPath = (new StringBuilder().append(volumeRoot).append(path.isEmpty() ? path : File.separator+path)).toString();
				}

				// needsRefresh, which opens the transfer dialog, is set only when the selection is
				// smaller than the free space; a selection that does not fit is refused. The 4000
				// fallback from getAvailableBytes takes part in this comparison like a real reading.
				if(!targetPath.isEmpty()){
					freeSpace = getAvailableBytes(new File(targetPath));
					// When selectedSize equals freeSpace, neither branch runs, and needsRefresh
					// keeps its earlier value.
					if(selectedSize > freeSpace){
						needsRefresh = false;
						return;
					}
				}
				if(!targetPath.isEmpty()){
					freeSpace = getAvailableBytes(new File(targetPath));
					if(selectedSize < freeSpace){
						needsRefresh = true;
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back steps up only while the parent stays under storageRoot. Otherwise, or when no folder
		// was loaded, the activity's default back handling runs.
		if (new File(currentPath).getParent() != null && new File(currentPath).getParent().startsWith(storageRoot)) {
			loadDirectory(new File(currentPath).getParent(), false);
			updateAdapter();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listview);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			// The status bar color is applied only on Lollipop and later, where the window
			// supports it.
			window.setStatusBarColor(getResources().getColor(R.color.statusbar));
		}
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toolbar's up arrow closes the activity instead of stepping up a folder,
				// unlike the back card and the back key.
				finish();
			}
		});
		recyclerView = findViewById(R.id.my_recycler_view);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		backCard = findViewById(R.id.cardview_back);
		pathView = findViewById(R.id.currentpath);
		backButton = findViewById(R.id.backbtn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back button loads parentPath, which loadDirectory sets only when it is still
				// under storageRoot.
				if (!parentPath.isEmpty()) {
					try {
						loadDirectory(parentPath, false);
						updateAdapter();
					} catch (Exception e) {
						e.getStackTrace();
					}
				}
			}
		});

		final SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.pref_appname), MODE_PRIVATE);
		// Runs on first launch only, and turns the notification preference off from then on.
		if (prefs.getBoolean("isFistTime", true)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("isFistTime", false);
			editor.putBoolean(getResources().getString(R.string.pref_notification), false);
			editor.putBoolean(getResources().getString(R.string.pref_dd), true);
			editor.apply();
		}
		LinearLayout moveToBtn, copyToBtn;
		moveToBtn = findViewById(R.id.moveto);
		moveToBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
				// The copy flag is set before the picker opens because onDismiss reads it after
				// the transfer ends.
				isCopyMode = false;
				if (selectedPaths.size() == 0) {
					Toast t = Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_4), Toast.LENGTH_SHORT);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						// The picker opens only on Lollipop and later. On older versions the click
						// does nothing beyond the flag and counter.
						Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).putExtra("android.content.extra.SHOW_ADVANCED", true);
						i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
						startActivityForResult(i, 1290);
					}
				}
				clickCount++;
			}
		});
		copyToBtn = findViewById(R.id.copyto);
		copyToBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
				// Mirrors the move handler, with the flag set for copying.
				isCopyMode = true;
				if (selectedPaths.size() == 0) {
					Toast t = Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_4), Toast.LENGTH_SHORT);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).putExtra("android.content.extra.SHOW_ADVANCED", true);
						i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
						startActivityForResult(i, 1290);
					}
				}
				clickCount++;
			}
		});
		// This must be assigned before the permission callback runs, because loadDirectory uses it
		// along with pathView and backCard.
		selectAllCheckBox = findViewById(R.id.checkbox);
		selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking the box selects every entry in the current directory, and unchecking
				// clears the selection.
				loadDirectory(currentPath, isChecked);
				updateAdapter();
			}
		});

		// Once WRITE_EXTERNAL_STORAGE is available, the runnable lists storageRoot. Request code
		// 239 is handled in onRequestPermissionsResult.
		permissionHelper = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new Runnable() {
			@Override
			public void run() {
				loadDirectory(storageRoot, false);
				updateAdapter();
			}
		}, 239);
		permissionHelper.checkAndRequest(this);

        // Defaults to true only when the key is absent. The first-run block has already stored
        // false, so this shows nothing on the first launch.
        if (prefs.getBoolean(getResources().getString(R.string.pref_notification), true)) {
            try {
                showNotification(getResources().getString(R.string.app_name), "Wanna transfer any files to sd card ?", R.mipmap.ic_launcher, this, MainActivity.class);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
	}
	/**
	 * The full listing of the current folder, sorted by name and replaced on each load.
	 */
	public static ArrayList<FileItem> fileItems = new ArrayList<FileItem>();

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only a first result that is granted counts. The activity then restarts with its own
		// intent, so onCreate runs again with the permission in place.
		if (requestCode == 239) {
			if (grantResults.length > 0
			&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission granted!
				finish();
				startActivity(getIntent());
			} else {
				permissionHelper.showPermissionDeniedToast(this);
			}
		}
	}
	@Override
	public void onDismiss(DialogInterface p1) {
		// After a move, the folder is reloaded and the selection is cleared. After a copy, the
		// listing and the selection stay as they were.
		if(!isCopyMode) {
			loadDirectory(currentPath, false);
			updateAdapter();
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The item id is read but not used, so every item falls through to the default handling.
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPostResume() {
		super.onPostResume();
		// onActivityResult runs before resume, and by this point the activity's fragments have
		// resumed. The dialog is shown only while the activity is started, and the flag is cleared
		// so it appears once.
		if(isStarted && needsRefresh){
			needsRefresh = false;
			showTransferFragment();
		}
	}


	@Override
	public void onStart() {
		super.onStart();
		// onStop resets this, and it gates the dialog in onPostResume.
		isStarted = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		isStarted = false;
	}
}
