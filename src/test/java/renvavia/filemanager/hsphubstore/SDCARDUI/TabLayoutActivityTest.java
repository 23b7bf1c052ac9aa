/*
 * Robolectric tests for TabLayoutActivity, whose ViewPager holds an internal-storage
 * FileManagerFragment at position 0 and a FileBrowserFragment for the SD card at position 1. They
 * check the toolbar and tabs, the ad overlay, listing order, sizes and icons, folder navigation
 * and back, viewing a file through the FileProvider, the local broadcasts that switch checkboxes,
 * and the list of storage roots when several volumes exist. setUp resets the panes' static
 * checkbox flags and writes Music/a.mp3, an Empty folder, a 1536-byte photo.jpg and an empty
 * notes.txt. The panes are reached through the pager's adapter, and rows are found after a forced
 * layout.
 */
package renvavia.filemanager.hsphubstore.SDCARDUI;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import app.filemanager.ui.FileBrowserFragment;
import app.filemanager.ui.FileManagerFragment;
import renvavia.filemanager.hsphubstore.R;

@RunWith(RobolectricTestRunner.class)
public class TabLayoutActivityTest {
    File root;
    ActivityController<TabLayoutActivity> controller;
    TabLayoutActivity activity;

    @Before
    public void setUp() throws IOException {
        // These flags are static and would otherwise carry one test's checkbox mode into the next.
        FileManagerFragment.showChecked = FileManagerFragment.showAll = false;
        FileBrowserFragment.showChecked = FileBrowserFragment.showAll = false;
        root = Environment.getExternalStorageDirectory();
        new File(root, "Music").mkdirs();
        new File(root, "Empty").mkdirs();
        new File(root, "Music/a.mp3").createNewFile();
        try (FileOutputStream out = new FileOutputStream(new File(root, "photo.jpg"))) {
            // 1536 bytes are listed as "1.5 kB".
            out.write(new byte[1536]);
        }
        new File(root, "notes.txt").createNewFile();
    }

    /** Destroying the panes unregisters their receivers from the process-wide broadcast manager. */
    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    void start() {
        controller = Robolectric.buildActivity(TabLayoutActivity.class).setup();
        activity = controller.get();
        shadowOf(getMainLooper()).idle();
    }

    FileManagerFragment internal() {
        // The internal pane is the pager adapter's item at position 0.
        return (FileManagerFragment) ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter().instantiateItem(activity.findViewById(R.id.viewpager), 0);
    }

    FileBrowserFragment sdCard() {
        return (FileBrowserFragment) ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter().instantiateItem(activity.findViewById(R.id.viewpager), 1);
    }

    static View row(RecyclerView list, String name) {
        shadowOf(getMainLooper()).idle();
        // A fixed 1000 by 2000 measure and layout make the RecyclerView create its child rows
        // before they are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.item_name)).getText().toString().equals(name))
                return list.getChildAt(i);
        return null;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void pressBack(View pane) {
        // The back key goes to the pane's view, so the pane handles it before the activity does.
        pane.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(getMainLooper()).idle();
    }

    static void broadcast(Intent intent) {
        // LocalBroadcastManager is shared by the whole process, and delivery only runs once the
        // main looper idles.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void startShowsToolbarTabsAndHidesTheAdOverlayAfterTheAdError() {
        start();
        assertEquals("SELECT FOLDER", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("INTERNAL STORAGE", ((TextView) tabs.getTabAt(0).getCustomView()).getText().toString());
        assertEquals("SD CARD", ((TextView) tabs.getTabAt(1).getCustomView()).getText().toString());
        View overlay = activity.findViewById(R.id.ll_Ad_Progress);
        // The overlay covers the screen while the ad is loading.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The ad SDK cannot load its dex here: onError arrives once the main looper runs.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("AdHelper").isEmpty(); i++)
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(1, ShadowLog.getLogsForTag("AdHelper").size());
        // The overlay stays right after the ad error and is gone one second later.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.GONE, overlay.getVisibility());
        // The SD card page stays once chosen: two animation frames end the pager's settling.
        ViewPager pager = activity.findViewById(R.id.viewpager);
        tabs.getTabAt(1).select();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Two computeScroll calls finish the pager's settling, so the selected page holds.
        pager.computeScroll();
        pager.computeScroll();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        // Back from the SD card page finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void paneListsFoldersFirstThenFilesWithSizesAndIcons() {
        start();
        RecyclerView list = internal().recyclerView;
        // Four rows: folders first (Empty, Music), then files (notes.txt, photo.jpg), each group
        // ordered by name.
        assertEquals(4, list.getAdapter().getItemCount());
        // This call forces layout before the rows are read by position.
        row(list, "Music");
        assertEquals("Empty", text(list.getChildAt(0), R.id.item_name));
        assertEquals("Music", text(list.getChildAt(1), R.id.item_name));
        assertEquals("notes.txt", text(list.getChildAt(2), R.id.item_name));
        assertEquals("photo.jpg", text(list.getChildAt(3), R.id.item_name));
        // Music holds only a.mp3, hence "1 item".
        assertEquals("1 item", text(row(list, "Music"), R.id.item_data));
        assertEquals("1.5 kB", text(row(list, "photo.jpg"), R.id.item_data));
        // The icon follows the entry type: folder, image, or the generic file icon for notes.txt.
        assertEquals(R.drawable.directory_icon, shadowOf(((ImageView) row(list, "Music").findViewById(R.id.item_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.image_icon, shadowOf(((ImageView) row(list, "photo.jpg").findViewById(R.id.item_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.file_icon, shadowOf(((ImageView) row(list, "notes.txt").findViewById(R.id.item_icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tapOpensFoldersAndBackStepsThroughHistoryThenFinishes() {
        start();
        FileManagerFragment pane = internal();
        row(pane.recyclerView, "Music").performClick();
        assertEquals(new File(root, "Music"), pane.currentDir);
        assertNotNull(row(pane.recyclerView, "a.mp3"));
        // An .mp3 file gets the music icon.
        assertEquals(R.drawable.music_icon, shadowOf(((ImageView) row(pane.recyclerView, "a.mp3").findViewById(R.id.item_icon)).getDrawable()).getCreatedFromResId());
        // Back from Music returns the pane to the root without finishing the activity.
        pressBack(pane.getView());
        assertEquals(root.getAbsolutePath(), pane.currentDir.getAbsolutePath());
        assertFalse(activity.isFinishing());

        row(pane.recyclerView, "Empty").performClick();
        // An empty folder shows the empty_folder text in emptyView.
        assertEquals(View.VISIBLE, pane.emptyView.getVisibility());
        assertEquals(activity.getString(R.string.empty_folder), pane.emptyView.getText().toString());
        pressBack(pane.getView());
        // The second back is pressed at the root, where it finishes the activity.
        pressBack(pane.getView());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapOnAFileViewsItThroughTheFileProvider() {
        start();
        // Tapping a file in the SD card pane starts ACTION_VIEW with a content URI from the
        // provider authority, the file's MIME type and a read grant.
        row(sdCard().recyclerView, "photo.jpg").performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.explorer.file.manager.provider", view.getData().getAuthority());
        assertEquals("image/jpeg", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void broadcastsSwitchTheCheckboxesAndTicksReachTheSelection() {
        start();
        FileManagerFragment pane = internal();
        CheckBox box = row(pane.recyclerView, "notes.txt").findViewById(R.id.item_checkbox);
        // Checkboxes stay hidden until a "checkbox" broadcast arrives with check set to true.
        assertEquals(View.GONE, box.getVisibility());

        broadcast(new Intent("checkbox").putExtra("check", true));
        box = row(pane.recyclerView, "notes.txt").findViewById(R.id.item_checkbox);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertFalse(box.isChecked());
        box.performClick();
        // Each pane keeps its own selectedNames: ticking in the internal pane does not reach the
        // SD card pane.
        assertEquals(java.util.List.of("notes.txt"), pane.selectedNames);
        ((CheckBox) row(sdCard().recyclerView, "Music").findViewById(R.id.item_checkbox)).performClick();
        assertEquals(java.util.List.of("Music"), sdCard().selectedNames);

        broadcast(new Intent("all").putExtra("all", true));
        // An "all" broadcast ticks every row, including ones not ticked by hand.
        assertTrue(((CheckBox) row(pane.recyclerView, "Empty").findViewById(R.id.item_checkbox)).isChecked());
        assertTrue(((CheckBox) row(pane.recyclerView, "photo.jpg").findViewById(R.id.item_checkbox)).isChecked());

        broadcast(new Intent("close").putExtra("close", true));
        // A "close" broadcast hides the checkboxes again.
        assertEquals(View.GONE, row(pane.recyclerView, "notes.txt").findViewById(R.id.item_checkbox).getVisibility());
    }

    /** Robolectric's context gives one external files dir; this one gives three volumes. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class ShadowThreeVolumes extends ShadowContextImpl {
        static File internal, sd, usb;

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // Each volume is reported by a files folder inside its own directory, one entry per
            // volume.
            return new File[]{new File(internal, "Android/data/app/files"), new File(sd, "Android/data/app/files"), new File(usb, "Android/data/app/files")};
        }
    }

    @Test
    @Config(shadows = ShadowThreeVolumes.class)
    public void moreThanOneVolumeListsTheStorageRootsThroughTheBroadcastsAndBack() {
        // Registers three external directories, so the panes start on a list of storage roots.
        ShadowThreeVolumes.internal = ShadowEnvironment.addExternalDir("internal");
        File sd = ShadowThreeVolumes.sd = ShadowEnvironment.addExternalDir("sdcard");
        ShadowThreeVolumes.usb = ShadowEnvironment.addExternalDir("usb");
        start();
        FileManagerFragment pane = internal();
        broadcast(new Intent("checkbox").putExtra("check", true));
        broadcast(new Intent("all").putExtra("all", true));
        // The internal pane shows two root rows, internal storage and SD card, and they get no
        // checkboxes even after the checkbox and all broadcasts.
        assertEquals(2, pane.recyclerView.getAdapter().getItemCount());
        assertNotNull(row(pane.recyclerView, activity.getString(R.string.internal_storage)));
        assertNotNull(row(pane.recyclerView, activity.getString(R.string.sd_card)));
        RecyclerView sdList = sdCard().recyclerView;
        // The SD card pane lists only the SD card root, and tapping it opens that volume.
        assertEquals(1, sdList.getAdapter().getItemCount());
        row(sdList, activity.getString(R.string.sd_card)).performClick();
        assertEquals(sd.getAbsolutePath(), sdCard().currentDir.getAbsolutePath());
        // Back pressed at the root list after the close and checkbox broadcasts still finishes the
        // activity.
        broadcast(new Intent("close").putExtra("close", true));
        broadcast(new Intent("checkbox").putExtra("check", true));
        pressBack(pane.getView());
        assertTrue(activity.isFinishing());
    }
}
