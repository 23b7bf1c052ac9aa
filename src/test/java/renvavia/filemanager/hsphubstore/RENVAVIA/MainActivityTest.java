/*
 * Robolectric tests that drive MainActivity's list, selection, search, rename, delete, copy, move
 * and reminder notification against real files under the emulated external storage root. setUp
 * resets the activity's static state and writes a fixed tree: a.txt of 10 bytes, b/c.txt of 5,
 * b/d/e.txt of 7 and .hidden of 3. The helpers idle the main looper before reading rows by their
 * shown names, open long-press menus, and press a dialog's positive button. transferTo answers the
 * document-tree picker with a content provider backed by the volumes folder, then waits for the
 * transfer fragment to appear and to go away.
 */
package renvavia.filemanager.hsphubstore.RENVAVIA;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import externalstorage.ExternalStorageStandIn;
import renvavia.filemanager.hsphubstore.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Holds the non-primary volumes that ExternalStorageStandIn serves; the move test places a
     * volume folder here.
     */
    @Rule
    public TemporaryFolder volumes = new TemporaryFolder();

    File root;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    static void write(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    @Before
    public void setUp() throws Exception {
        root = Environment.getExternalStorageDirectory();
        // MainActivity's static fields outlive each test within one JVM, so they are reset before
        // every test.
        MainActivity.storageRoot = root.getAbsolutePath();
        MainActivity.selectedPaths.clear();
        MainActivity.parentPath = "";
        // Root totals: b holds 12 bytes in 2 files, and the whole root holds 25 bytes over a.txt,
        // b and .hidden.
        write(new File(root, "a.txt"), 10);
        write(new File(root, "b/c.txt"), 5);
        write(new File(root, "b/d/e.txt"), 7);
        write(new File(root, ".hidden"), 3);
        // Registers 100 free blocks on both volumes so transfers have room; the move and copy test
        // later re-registers the root with none free.
        ShadowStatFs.registerStats(root, 100, 100, 100);
        ShadowStatFs.registerStats("/storage/1234-5678", 100, 100, 100);
    }

    void start() {
        // Granting before setup keeps the activity from requesting the permission; the
        // denied-permission test builds the activity without this.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    RecyclerView list() {
        // Idling first applies any list update the activity has posted before the view is read.
        shadowOf(getMainLooper()).idle();
        return activity.findViewById(R.id.my_recycler_view);
    }

    /**
     * Only children that are currently laid out are searched, and null means no visible row has
     * that name.
     */
    View row(String name) {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.getname)).getText().toString().equals(name)) return row;
        }
        return null;
    }

    String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Holds a finger on the row until the menu opens, then lifts it. */
    void longPressMenu(String name, String item) {
        View row = row(name);
        long down = SystemClock.uptimeMillis();
        // The down event, an idle of one second that runs past the long-press timeout, then an up
        // event with the same down time, make up a long press that opens the row's popup menu.
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(getMainLooper()).idle();
        // The menu item is found by its text in the latest popup's ListView and clicked by
        // position.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (menu.getAdapter().getItem(i).toString().equals(item))
                menu.performItemClick(null, i, 0);
        shadowOf(getMainLooper()).idle();
    }

    static void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The dialog's input field has no known id, so the dialog's view tree is searched depth first
     * for the first EditText.
     */
    static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void startListsTheRootSortedWithSizesCountsAndGreyDotNames() {
        start();
        RecyclerView list = list();
        // The root lists three rows sorted by name, with .hidden first because '.' sorts before
        // letters.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(".hidden", text(list.getChildAt(0), R.id.getname));
        assertEquals("a.txt", text(list.getChildAt(1), R.id.getname));
        assertEquals("b", text(list.getChildAt(2), R.id.getname));
        // b shows 5 + 7 = 12 B, and its count of 2 includes e.txt in the nested folder d; a file
        // row leaves the count empty.
        assertEquals("12 B", text(row("b"), R.id.size));
        assertEquals("2 files", text(row("b"), R.id.file));
        assertEquals("10 B", text(row("a.txt"), R.id.size));
        assertEquals("", text(row("a.txt"), R.id.file));
        int grey = ContextCompat.getColor(activity, R.color.grey);
        // Names starting with a dot are drawn in the grey colour and the others are not.
        assertEquals(grey, ((TextView) row(".hidden").findViewById(R.id.getname)).getCurrentTextColor());
        assertNotEquals(grey, ((TextView) row("a.txt").findViewById(R.id.getname)).getCurrentTextColor());
    }

    @Test
    public void deniedPermissionToastsAndBackStillCloses() {
        // No permission was granted, so setup makes the activity request WRITE_EXTERNAL_STORAGE.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(239, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.toast_10), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        String[] both = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // With two permissions, PermissionRequester asks for both in one request.
        new PermissionRequester(both, null, 239).checkAndRequest(activity);
        assertArrayEquals(both, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void tapOpensAFolderAndBackGoesUpButNotAboveTheRoot() {
        start();
        row("b").performClick();
        assertEquals(2, list().getAdapter().getItemCount());
        assertNotNull(row("c.txt"));
        // The back card shows only while the list is below the storage root.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cardview_back).getVisibility());
        row("d").performClick();
        assertNotNull(row("e.txt"));
        // The back button and the system back both go up one level; at the root, back finishes the
        // activity.
        activity.findViewById(R.id.backbtn).performClick();
        assertNotNull(row("c.txt"));
        activity.onBackPressed();
        assertNotNull(row("a.txt"));
        assertEquals(View.GONE, activity.findViewById(R.id.cardview_back).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapAndBoxSelectFilesAndTheTopBoxSelectsAll() {
        start();
        row("a.txt").performClick();
        // Tapping a file selects it rather than opening it: the name turns red and its box is
        // ticked, while a folder is selected only through its box.
        assertEquals(Color.RED, ((TextView) row("a.txt").findViewById(R.id.getname)).getCurrentTextColor());
        assertTrue(((CheckBox) row("a.txt").findViewById(R.id.checkbox)).isChecked());
        ((CheckBox) row("b").findViewById(R.id.checkbox)).performClick();
        assertEquals(2, MainActivity.selectedPaths.size());
        assertTrue(MainActivity.selectedPaths.contains(new File(root, "b").getAbsolutePath()));
        // 10 bytes from a.txt plus 12 from folder b give 22.
        assertEquals(22L, (long) activity.selectedSize);
        row("a.txt").performClick();
        ((CheckBox) row("b").findViewById(R.id.checkbox)).performClick();
        assertTrue(MainActivity.selectedPaths.isEmpty());
        assertEquals(0L, (long) activity.selectedSize);

        // Looked up on the activity, this id gives the top select-all box.
        CheckBox all = activity.findViewById(R.id.checkbox);
        all.performClick();
        assertEquals(3, MainActivity.selectedPaths.size());
        // Select-all counts every row, .hidden included: 10 + 12 + 3 = 25 bytes.
        assertEquals(25L, (long) activity.selectedSize);
        assertTrue(((CheckBox) row("b").findViewById(R.id.checkbox)).isChecked());
        all.performClick();
        assertTrue(MainActivity.selectedPaths.isEmpty());
    }

    @Test
    public void searchFiltersByNameIgnoringCase() {
        start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // "A.T" matches a.txt with case ignored; b and .hidden do not contain it, and an empty
        // query brings all three rows back.
        search.setQuery("A.T", false);
        assertEquals(1, list().getAdapter().getItemCount());
        assertNotNull(row("a.txt"));
        search.setQuery("", false);
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void renameRenamesOnDiskRefreshesAndToastsAndRefusesBlankNames() {
        start();
        longPressMenu("a.txt", activity.getString(R.string.rename));
        // Opening rename from the long-press menu does not select the row.
        assertTrue(MainActivity.selectedPaths.isEmpty());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = findEditText(dialog.getWindow().getDecorView());
        assertEquals("a.txt", input.getText().toString());
        // A name made only of spaces is refused with toast_3 and the file is not touched.
        input.setText("   ");
        press(dialog);
        assertEquals(activity.getString(R.string.toast_3), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(root, "a.txt").exists());

        longPressMenu("a.txt", activity.getString(R.string.rename));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // b is already a folder in the root, so this rename is refused with toast_2.
        findEditText(dialog.getWindow().getDecorView()).setText("b");
        press(dialog);
        assertEquals(activity.getString(R.string.toast_2), ShadowToast.getTextOfLatestToast());

        longPressMenu("a.txt", activity.getString(R.string.rename));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText("z.txt");
        press(dialog);
        // A successful rename shows toast_1, moves the file on disk and refreshes the list.
        assertEquals(activity.getString(R.string.toast_1), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(root, "a.txt").exists());
        assertTrue(new File(root, "z.txt").exists());
        assertNull(row("a.txt"));
        assertNotNull(row("z.txt"));

        // The folder rename is shown directly with the activity as listener, and the nested
        // d/e.txt moves along with the folder.
        RenameDialogFragment folder = RenameDialogFragment.newInstance(new File(root, "b").getPath());
        folder.listener = activity;
        folder.show(activity.getSupportFragmentManager(), "fragment_alert");
        shadowOf(getMainLooper()).idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText("renamed-folder");
        press(dialog);
        assertTrue(new File(root, "renamed-folder/d/e.txt").exists());
    }

    @Test
    public void deleteAsksFirstAndRemovesAFolderDepthFirst() {
        start();
        longPressMenu("b", activity.getString(R.string.delete));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Delete asks first: b is still on disk while the confirmation is showing.
        assertTrue(dialog.isShowing());
        assertTrue(new File(root, "b").exists());
        press(dialog);
        assertFalse(new File(root, "b").exists());
        assertEquals(activity.getString(R.string.toast_7), ShadowToast.getTextOfLatestToast());
        assertEquals(2, list().getAdapter().getItemCount());
        assertNull(row("b"));

        // With pref_delete_dialog off, no new dialog appears and the file is deleted and dropped
        // from the list at once.
        activity.getSharedPreferences("file_manager_prefs", Context.MODE_PRIVATE).edit().putBoolean("pref_delete_dialog", false).commit();
        Object confirmation = ShadowDialog.getLatestDialog();
        longPressMenu("a.txt", activity.getString(R.string.delete));
        assertSame(confirmation, ShadowDialog.getLatestDialog());
        assertFalse(new File(root, "a.txt").exists());
        assertNull(row("a.txt"));
    }

    @Test
    public void moveAndCopyNeedASelectionAPickedFolderAndRoom() {
        start();
        activity.findViewById(R.id.moveto).performClick();
        // With nothing selected, move shows toast_4 and starts no picker.
        assertEquals(activity.getString(R.string.toast_4), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        row("a.txt").performClick();
        activity.findViewById(R.id.copyto).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // Cancelling the picker shows toast_6.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.toast_6), ShadowToast.getTextOfLatestToast());

        new File(root, "Download").mkdirs();
        // With no free blocks on the root, no transfer fragment is started and nothing is copied.
        ShadowStatFs.registerStats(root, 100, 0, 0);
        activity.findViewById(R.id.copyto).performClick();
        transferTo("content://com.android.externalstorage.documents/tree/primary%3ADownload");
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Fragment_Transfer"));
        assertFalse(new File(root, "Download/a.txt").exists());
    }

    /** Picks the tree as the system picker would, then lets the transfer dialog run to its end. */
    void transferTo(String treeUri) {
        // Registers the provider under the authority used in the tree URIs, serving the temporary
        // volumes folder.
        Robolectric.setupContentProvider(ExternalStorageStandIn.class, ExternalStorageStandIn.AUTHORITY);
        ExternalStorageStandIn.volumesRoot = volumes.getRoot();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Pausing before the result and resuming after it follows the path of returning from the
        // system picker.
        controller.pause();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(treeUri)));
        controller.resume();
        // The first loop waits up to 500 idles for the transfer fragment to be added.
        for (int i = 0; i < 500 && activity.getSupportFragmentManager().findFragmentByTag("Fragment_Transfer") == null; i++)
            shadowOf(getMainLooper()).idle();
        // The copy runs on a worker thread whose posts reach the main looper only as it goes, so
        // each round idles and sleeps 10 ms, with a cap of about 5 seconds.
        for (int i = 0; i < 500 && activity.getSupportFragmentManager().findFragmentByTag("Fragment_Transfer") != null; i++) {
            shadowOf(getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void copyToPrimaryDownloadCopiesFilesAndFoldersAndKeepsThem() throws Exception {
        new File(root, "Download").mkdirs();
        start();
        row("a.txt").performClick();
        ((CheckBox) row("b").findViewById(R.id.checkbox)).performClick();
        activity.findViewById(R.id.copyto).performClick();
        transferTo("content://com.android.externalstorage.documents/tree/primary%3ADownload");

        // The primary tree for Download resolves to the Download folder under the root.
        assertEquals(new File(root, "Download").getAbsolutePath(), activity.targetPath);
        assertEquals(activity.getString(R.string.toast_5), ShadowToast.getTextOfLatestToast());
        // Copy mode keeps the sources and writes byte-for-byte copies, nested folders included.
        assertEquals(10, new File(root, "Download/a.txt").length());
        assertEquals(7, new File(root, "Download/b/d/e.txt").length());
        assertTrue(new File(root, "a.txt").exists());
        assertTrue(new File(root, "b/d/e.txt").exists());
    }

    @Test
    public void moveToAnotherVolumeRemovesTheSourcesAndRefreshes() throws Exception {
        new File(volumes.getRoot(), "1234-5678/Music").mkdirs();
        start();
        ((CheckBox) row("b").findViewById(R.id.checkbox)).performClick();
        activity.findViewById(R.id.moveto).performClick();
        transferTo("content://com.android.externalstorage.documents/tree/1234-5678%3AMusic");

        // A tree on another volume leaves storageRoot as it was and resolves targetPath under
        // /storage/ with the volume's id, while the files land under the volumes folder.
        assertEquals(root.getAbsolutePath(), MainActivity.storageRoot);
        assertEquals("/storage/1234-5678/Music", activity.targetPath);
        assertEquals(5, new File(volumes.getRoot(), "1234-5678/Music/b/c.txt").length());
        assertEquals(7, new File(volumes.getRoot(), "1234-5678/Music/b/d/e.txt").length());
        // Move mode removes b from the root, and the refreshed list drops to two rows.
        assertFalse(new File(root, "b").exists());
        assertNull(row("b"));
        assertEquals(2, list().getAdapter().getItemCount());
    }

    @Test
    public void aFailedMoveToastsAndKeepsTheSource() {
        start();
        row("a.txt").performClick();
        activity.findViewById(R.id.moveto).performClick();
        // The folder Missing does not exist, so the transfer fails with toast_9 and the source
        // file stays.
        transferTo("content://com.android.externalstorage.documents/tree/primary%3AMissing");

        assertEquals(activity.getString(R.string.toast_9), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(root, "a.txt").exists());
    }

    @Test
    public void reminderNotificationOpensMainActivityWhenItsPreferenceIsOn() {
        // isFistTime set to false and pref_notification set to true make the activity post the
        // reminder when it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("file_manager_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("isFistTime", false).putBoolean("pref_notification", true).commit();
        start();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(8);
        assertEquals(activity.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        // Tapping the notification launches MainActivity.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntents()[0];
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }
}
