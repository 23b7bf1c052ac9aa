/*
 * Runs a copy or move of the selected paths into a document tree behind a dialog that cannot be
 * cancelled. onCreateDialog snapshots the paths and the target tree, then starts a worker thread
 * that sends each path through transfer and posts progress text and the final toast back through a
 * main-looper handler. transfer recurses into folders by creating a matching directory document,
 * and streams file bytes through the content resolver. MainActivity.isCopyMode decides whether
 * each source is deleted after it has been copied. onDismiss passes the dismissal on to an
 * activity that implements OnDismissListener.
 */
package renvavia.filemanager.hsphubstore.RENVAVIA;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import renvavia.filemanager.hsphubstore.R;

/**
 * Copies every path of MainActivity.selectedPaths into the picked tree, MainActivity.documentFile,
 * off the main thread; in move mode each source whose copy succeeded is deleted. It toasts the
 * outcome, dismisses itself, and hands the dismissal on to the activity.
 */
public class TransferFragment extends DialogFragment {

    /**
     * Bound to the main looper, so the dialog text and the toast are only touched from the main
     * thread, never from the worker.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AlertDialog dialog;
    /**
     * Set before the worker starts, because transfer opens every output stream through it.
     */
    private ContentResolver resolver;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity().getApplicationContext();
        resolver = context.getContentResolver();
        // The worker loops over this copy, so changes made to MainActivity.selectedPaths during
        // the run do not change what is transferred.
        final ArrayList<String> paths = new ArrayList<String>(MainActivity.selectedPaths);
        final DocumentFile target = MainActivity.documentFile;
        // Without this, Back or a tap outside could dismiss the dialog while the worker is still
        // writing.
        setCancelable(false);
        dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.transferring)
                .setMessage("0 / " + paths.size())
                .create();
        new Thread(() -> {
            // A failure does not stop the loop. With three paths where the second fails, all three
            // are still attempted, ok ends false, and toast_9 is shown.
            boolean ok = true;
            for (int i = 0; i < paths.size(); i++) {
                final File source = new File(paths.get(i));
                // For the second of three paths, a.txt, this gives "2 / 3 : a.txt".
                final String progress = (i + 1) + " / " + paths.size() + " : " + source.getName();
                handler.post(() -> dialog.setMessage(progress));
                ok &= transfer(source, target);
            }
            final boolean done = ok;
            handler.post(() -> {
                Toast toast = Toast.makeText(context, context.getString(done ? R.string.toast_5 : R.string.toast_9), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                // Allowing state loss lets the dismissal go through even when this post runs after
                // the activity has saved its state.
                dismissAllowingStateLoss();
            });
        }).start();
        return dialog;
    }

    /**
     * Copies source, a file or a whole folder, into parent; in move mode the source goes once
     * its copy succeeded.
     */
    private boolean transfer(File source, DocumentFile parent) {
        if (source.isDirectory()) {
            // If the directory cannot be created, nothing inside it is attempted and the source
            // stays.
            DocumentFile folder = parent.createDirectory(source.getName());
            if (folder == null) return false;
            boolean ok = true;
            File[] children = source.listFiles();
            // A null listing counts as an empty folder, so the folder itself still counts as
            // copied.
            if (children != null) for (File child : children) ok &= transfer(child, folder);
            // Children go first, so in move mode the folder should be empty by the time it is
            // deleted. File.delete fails on a non-empty folder, so one kept child makes the whole
            // folder fail. In copy mode, or when ok is false, delete is never called.
            return ok && (MainActivity.isCopyMode || source.delete());
        }
        // Every file is created with the generic binary MIME type under its source name.
        DocumentFile copy = parent.createFile("application/octet-stream", source.getName());
        if (copy == null) return false;
        // Any exception, including failing to open either stream, returns false before the
        // move-mode delete can run, so the source is kept.
        try (InputStream in = new FileInputStream(source); OutputStream out = resolver.openOutputStream(copy.getUri())) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } catch (Exception e) {
            return false;
        }
        // In move mode the source is deleted only after the copy's streams were closed without
        // error.
        return MainActivity.isCopyMode || source.delete();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // This lets the hosting activity react to the end of the transfer, for example by
        // refreshing its list.
        if (getActivity() instanceof DialogInterface.OnDismissListener)
            ((DialogInterface.OnDismissListener) getActivity()).onDismiss(dialogInterface);
    }
}
