/*
 * Holds a list and inflates one layout per row. Each row view is tagged with its item before the
 * subclass's bind fills it, and row clicks become listener calls carrying the current adapter
 * position. Subclasses supply only the layout id and bind.
 */
package com.vallenia.photomontage.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Base for the app's RecyclerView lists: keeps the items and the click listener, tags each item
 * view with its item and reports clicks with the adapter position.
 */
public abstract class ListItemAdapter<T, L extends ListItemAdapter.ItemClickListener> extends RecyclerView.Adapter<ListItemAdapter.Holder> {

    public interface ItemClickListener {
        void onItemClick(int position, View v);
    }

    public static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }

    protected final Context context;
    private final int layoutId;
    /**
     * The list is held by reference, not copied, so later changes to the passed list show only
     * after another notify call.
     */
    private ArrayList<T> items = new ArrayList<>();
    private L listener;

    protected ListItemAdapter(Context context, int layoutId) {
        this.context = context;
        this.layoutId = layoutId;
    }

    public void setItems(ArrayList<T> items) {
        // Null becomes an empty list, so getItemCount and onBindViewHolder never see null.
        this.items = items != null ? items : new ArrayList<T>();
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(L listener) {
        this.listener = listener;
    }

    protected abstract void bind(View itemView, T item);

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        final Holder holder = new Holder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener and position are read at click time, so a listener set later still
                // fires and moved rows report their new place. NO_POSITION, returned while the
                // holder's position is pending or the row was removed, is ignored.
                int position = holder.getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(position, holder.itemView);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        T item = items.get(position);
        // The tag is set before bind, so click handlers can read the item back through getTag.
        holder.itemView.setTag(item);
        bind(holder.itemView, item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
