/*
 * Robolectric tests drive the directoryPicker activity over a small tree that setUp builds under
 * the emulated external storage: folders Music, Music/Rock and Download, and three files. Each
 * test builds the activity from an intent whose numeric-string extras pick the mode, then reads
 * the RecyclerView rows, taps them by name and checks the location label, toasts and the activity
 * result. The helpers idle the main looper before reading, so work the activity posts has already
 * run when the asserts look at the views.
 */
package renvavia.filemanager.hsphubstore.directorypicker;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import renvavia.filemanager.hsphubstore.R;

@RunWith(RobolectricTestRunner.class)
public class DirectoryPickerTest {
    /**
     * Both fields are reset per test by JUnit; activity is replaced on every call to start.
     */
    File root;
    directoryPicker activity;

    @Before
    public void setUp() throws Exception {
        root = Environment.getExternalStorageDirectory();
        // mkdirs makes Music and Rock together; the folders are made before the files because
        // createNewFile needs the parent to exist.
        new File(root, "Music/Rock").mkdirs();
        new File(root, "Download").mkdirs();
        new File(root, "Music/song.mp3").createNewFile();
        new File(root, "Download/book.pdf").createNewFile();
        new File(root, "Download/note.txt").createNewFile();
    }

    void start(Intent intent) {
        activity = Robolectric.buildActivity(directoryPicker.class, intent).setup().get();
        // Runs messages queued while the activity was created, so the first listing is on screen
        // before the test looks.
        shadowOf(getMainLooper()).idle();
    }

    Intent internalOnly() {
        // As the tests below show, "1001" gives a single root in the spinner and 77 under "1005"
        // comes back as the result code.
        return new Intent(RuntimeEnvironment.getApplication(), directoryPicker.class).putExtra("1001", true).putExtra("1005", 77);
    }

    RecyclerView list() {
        shadowOf(getMainLooper()).idle();
        return activity.findViewById(R.id.my_recycler_view);
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        RecyclerView list = list();
        // Reads only the child views the RecyclerView has laid out, which is every row for the few
        // entries used here.
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.folder)).getText().toString());
        return names;
    }

    /** The recursive walk runs off the main thread: waits for its rows. */
    List<String> walked() throws InterruptedException {
        // Polls at most 500 times, 10 ms apart (about 5 s), idling the looper each time so rows
        // posted back from the background walk are bound; if items stays empty it returns what is
        // shown and the assert fails instead of hanging.
        for (int i = 0; i < 500 && activity.items.isEmpty(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        return names();
    }

    void tap(String name) {
        RecyclerView list = list();
        // Clicks every row whose text matches; an unknown name clicks nothing and the test then
        // fails on its next assert.
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.folder)).getText().toString().equals(name))
                list.getChildAt(i).performClick();
        shadowOf(getMainLooper()).idle();
    }

    String location() {
        return ((TextView) activity.findViewById(R.id.location)).getText().toString();
    }

    @Test
    public void internalRootListsFoldersOpensAndGoesBackNotAboveTheRoot() {
        start(internalOnly());
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spinner)).getAdapter().getCount());
        assertEquals(List.of("Download", "Music"), names());
        tap("Music");
        assertEquals(new File(root, "Music").getPath(), location());
        // Music also holds song.mp3, but only Rock is listed, so files are left out in this mode.
        assertEquals(List.of("Rock"), names());
        activity.findViewById(R.id.back).performClick();
        assertEquals(root.getPath(), location());
        activity.findViewById(R.id.back).performClick();
        // A second back at the root keeps the location and only shows the toast.
        assertEquals(root.getPath(), location());
        assertEquals("Can't back to the root.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void confirmReturnsThePathWithTheCallersCodeAndCancelCloses() {
        start(internalOnly());
        tap("Download");
        activity.findViewById(R.id.confirm).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(77, shadowOf(activity).getResultCode());
        assertEquals(new File(root, "Download").getPath(), shadowOf(activity).getResultIntent().getStringExtra("1006"));

        // Calling start again replaces activity, so the second half checks a fresh picker.
        start(internalOnly());
        activity.findViewById(R.id.cancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void secondaryRootsSplitAJoinedValueAndConfirmNeedsALoadedFolder() {
        // SECONDARY_STORAGE holds target/secondary1:target/secondary2 (surefire's environmentVariables).
        String[] joined = System.getenv("SECONDARY_STORAGE").split(":");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), directoryPicker.class).putExtra("1002", true);
        // Deleting the two empty folders leaves no secondary root, so the spinner is empty and
        // confirm must refuse with a toast.
        for (String path : joined) new File(path).delete();
        start(intent);
        assertEquals(0, ((Spinner) activity.findViewById(R.id.spinner)).getAdapter().getCount());
        activity.findViewById(R.id.confirm).performClick();
        assertEquals("Please Choose a Directory.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // With both folders back, each half of the joined value becomes its own spinner entry.
        for (String path : joined) new File(path).mkdirs();
        start(intent);
        Spinner spinner = activity.findViewById(R.id.spinner);
        assertEquals(2, spinner.getAdapter().getCount());
        List<Object> roots = List.of(spinner.getAdapter().getItem(0), spinner.getAdapter().getItem(1));
        assertTrue(roots.contains(joined[0]) && roots.contains(joined[1]));
    }

    @Test
    public void recursiveModeListsMatchingFilesOffTheMainThreadAndReturnsTheTappedOne() throws InterruptedException {
        start(internalOnly().putExtra("1007", true).putExtra("1008", new String[]{"pdf", "mp3"}));
        // With "1007" and extensions pdf and mp3, files from every depth are listed and note.txt
        // and the folders are not.
        assertEquals(List.of("book.pdf", "song.mp3"), walked());
        // loadDirectory clears items before the new walk fills them again, which is why walked has
        // to wait a second time.
        activity.loadDirectory(root.getPath());
        assertTrue(activity.items.isEmpty());
        assertEquals(List.of("book.pdf", "song.mp3"), walked());
        tap("song.mp3");
        assertTrue(activity.isFinishing());
        assertEquals(77, shadowOf(activity).getResultCode());
        // The tapped file comes back by absolute path under the same caller code 77.
        assertEquals(new File(root, "Music/song.mp3").getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("1006"));
    }

    @Test
    public void searchFiltersTheFolders() {
        start(internalOnly());
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        SearchView search = (SearchView) bar.getMenu().findItem(R.id.action_search).getActionView();
        // "MUS" keeps Music and drops Download, so the filter ignores case; false sets the text
        // without submitting it.
        search.setQuery("MUS", false);
        assertEquals(List.of("Music"), names());
    }

    void createFolder(String name) {
        shadowOf(activity).clickMenuItem(R.id.createfodler);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With null the field keeps its prefilled text, which the test expects to be the "1004"
        // default, "New".
        if (name != null) ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void createFolderUsesTheDefaultNameAndRefusesBlankAndExistingNames() {
        start(internalOnly().putExtra("1004", "New"));
        createFolder(null);
        assertEquals("Created successful.", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(root, "New").isDirectory());
        // The new folder is listed right away, in sorted place after Music.
        assertEquals(List.of("Download", "Music", "New"), names());
        createFolder("Music");
        assertEquals("Sorry. The Directory is exists.", ShadowToast.getTextOfLatestToast());
        // Spaces and a newline only count as a blank name.
        createFolder(" \n ");
        assertEquals("please insert name.", ShadowToast.getTextOfLatestToast());
    }
}
