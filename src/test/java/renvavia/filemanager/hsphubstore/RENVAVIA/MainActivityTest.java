package renvavia.filemanager.hsphubstore.RENVAVIA;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import renvavia.filemanager.hsphubstore.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    File root;

    @Before
    public void setUp() throws Exception {
        root = Environment.getExternalStorageDirectory();
        MainActivity.storageRoot = root.getAbsolutePath();
        MainActivity.selectedPaths.clear();
        MainActivity.parentPath = "";
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new File(root, "b").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(root, "a.txt"))) { out.write(new byte[10]); }
    }

    @Test
    public void startListsRoot() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        TextView name = list.getChildAt(0).findViewById(R.id.getname);
        assertEquals("a.txt", name.getText().toString());
    }
}
