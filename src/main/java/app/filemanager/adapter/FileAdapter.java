/*
 * Binds FileItem rows into a RecyclerView, inflating the layout id given to the constructor and
 * looking up each row's icon by its drawable name. Checkbox visibility is fixed at construction
 * from the roots, checked and all flags, and all fills ticked with every item up front. Taps
 * forward the row's path to the FileSelectionListener. Checking a box adds the item to both ticked
 * and newlyTicked and passes newlyTicked to the listener, while unchecking only drops it from
 * ticked.
 */
package app.filemanager.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.filemanager.model.FileItem;
import renvavia.filemanager.hsphubstore.R;

/**
 * Rows of a storage pane. The checkboxes show in checked or all mode (never on the storage-root
 * list), and all mode ticks every row. A tap hands the row's path to the listener; a tick hands
 * the ticked rows, which the listener may empty.
 */
public class FileAdapter extends RecyclerView.Adapter<FileAdapter.ViewHolder> {

    /**
     * onSelectionChanged receives the adapter's own newlyTicked list rather than a new list, so
     * anything the listener removes from it is gone for later ticks too.
     */
    public interface FileSelectionListener {
        void onItemClick(String path);

        void onSelectionChanged(List<FileItem> fileItems);
    }

    private final Context context;
    private final int layout;
    private final List<FileItem> items;
    private final boolean roots, checked, all;
    /**
     * ticked decides each box's state on bind; the adapter only ever adds to newlyTicked, which is
     * what the listener sees.
     */
    private final List<FileItem> ticked = new ArrayList<>();
    private final List<FileItem> newlyTicked = new ArrayList<>();
    private FileSelectionListener listener;

    public FileAdapter(Context context, int layout, List<FileItem> items, boolean roots, boolean checked, boolean all) {
        this.context = context;
        this.layout = layout;
        this.items = items;
        this.roots = roots;
        this.checked = checked;
        this.all = all;
        // ticked holds the caller's own item objects, and since FileItem defines no equals, the
        // contains check on bind matches by identity.
        if (all) ticked.addAll(items);
    }

    public void setSelectionListener(FileSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final FileItem item = items.get(position);
        holder.name.setText(item.getName());
        holder.data.setText(item.getData());
        holder.date.setText(item.getDate());
        // getIdentifier returns 0 when no drawable has that name.
        holder.icon.setImageResource(context.getResources().getIdentifier(item.getImage(), "drawable", context.getPackageName()));
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(item.getPath());
        });
        // A recycled holder still carries the previous item's listener, so it is cleared before
        // setChecked restores this item's state; otherwise restoring would tick or untick the old
        // item.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setVisibility(!roots && (checked || all) ? View.VISIBLE : View.GONE);
        holder.checkBox.setChecked(ticked.contains(item));
        holder.checkBox.setOnCheckedChangeListener((button, isChecked) -> {
            // Unchecking leaves newlyTicked untouched and does not call the listener.
            if (!isChecked) {
                ticked.remove(item);
                return;
            }
            ticked.add(item);
            newlyTicked.add(item);
            // Ticking A and then B hands the listener [A] and then [A, B], the same list object
            // both times.
            if (listener != null) listener.onSelectionChanged(newlyTicked);
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name, data, date;
        final CheckBox checkBox;

        ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.item_icon);
            name = view.findViewById(R.id.item_name);
            data = view.findViewById(R.id.item_data);
            date = view.findViewById(R.id.item_date);
            checkBox = view.findViewById(R.id.item_checkbox);
        }
    }
}
