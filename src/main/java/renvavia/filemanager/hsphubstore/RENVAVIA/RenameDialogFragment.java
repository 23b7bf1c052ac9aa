package renvavia.filemanager.hsphubstore.RENVAVIA;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;

import renvavia.filemanager.hsphubstore.R;

/**
 * Dialog that renames the file given in the "filepath" argument. A successful rename calls
 * listener.onRenamed, so listener has to be set before the dialog is shown.
 */
public class RenameDialogFragment extends androidx.fragment.app.DialogFragment {

    public RenameListener listener;
    String filePath = "";
    String parentPath = "";
    String titleText = "";

    /**
     * The path goes into an arguments Bundle rather than a field, so it is still there when the
     * fragment is recreated.
     */
    public static RenameDialogFragment newInstance(String filePath) {
        RenameDialogFragment frag = new RenameDialogFragment();
        Bundle args = new Bundle();
        args.putString("filepath", filePath);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // An EditText where the user can write text in
        final EditText input = new EditText(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );

        input.setLayoutParams(lp);

        // If the file or directory exist
        filePath = getArguments().getString("filepath");

        // A null or missing path leaves titleText and parentPath empty.
        if(filePath != null && new File(filePath).isFile()){
            titleText = getResources().getString(R.string.changefile);
            parentPath = new File(filePath).getParent();
            input.setText(new File(filePath).getName());

        }else {
            if(filePath != null && new File(filePath).isDirectory()) {
                titleText = getResources().getString(R.string.changedir);
                parentPath = new File(filePath).getParent();
                input.setText(new File(filePath).getName());

            }
        }



        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());

        // Sets the title of dialog
        builder.setTitle(titleText);

        builder.setView(input);

        // Sets the "change" OnClickListener, only used when user
        // wants to change the name
        builder.setPositiveButton(getResources().getString(R.string.change), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Any exception shows the same failure message as a refused rename.
                try {
                // Names made only of spaces are refused, e.g. "   " becomes "" once the spaces are
                // removed.
                if(!input.getText().toString().isEmpty() && !input.getText().toString().replace(" ", "").isEmpty()) {
                    File from = new File(filePath);
                    // Line breaks are flattened: "\n" becomes a space and "\r" is dropped, so
                    // "a\r\nb" turns into "a b".
                    File to = new File(parentPath, input.getText().toString().replace("\n", " ").replace("\r", ""));

                    // Set whether or not the rename then succeeds.
                    MainActivity.selectedPath = parentPath;

                    // Notifies the listener and shows a message that the item has been renamed
                    if (from.renameTo(to)) {
                        listener.onRenamed();
                        Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.toast_1), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else { // Shows a message that the item has NOT been renamed
                        Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.toast_2), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                } else { // Shows a message that the entered name is empty
                    Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.toast_3), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                } catch(Exception err) { // Shows a message that the item has NOT been renamed
                    Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.toast_2), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });

        // Sets the "cancel" OnClickListener, the default function
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        // Create the "change name" dialog
        androidx.appcompat.app.AlertDialog dialog = builder.create();

        // Return the dialog to run
        return dialog;
    }

    // Notified after a successful rename
    interface RenameListener {
        void onRenamed();
    }
}
