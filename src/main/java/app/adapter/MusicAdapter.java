/*
 * Shows MusicModel items as RowHolder rows of title and duration, and reports taps to
 * OnItemClickListener by adapter position. The list is not copied, so changes made to it in place
 * appear only after a notify call such as the one in setData.
 */
package app.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renvito.videoeditor.model.MusicModel;

import java.util.List;

/** The device's music: title and duration rows. The list is used as given, not copied. */
public class MusicAdapter extends RecyclerView.Adapter<RowHolder> {
    /** A tap on the row at the adapter position. */
    public interface OnItemClickListener {
        /**
         * The position comes from getAdapterPosition at tap time, so it can be
         * RecyclerView.NO_POSITION (-1) while a row is being removed; check it before indexing.
         */
        void onItemClick(int position);
    }

    private final OnItemClickListener listener;
    private List<MusicModel> items;

    public MusicAdapter(Context context, List<MusicModel> items, OnItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * Swaps the reference and redraws every row; a null list would make getItemCount throw.
     */
    public void setData(List<MusicModel> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return RowHolder.create(parent, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        holder.bind(items.get(position).getTitle(), items.get(position).getDurationMs());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
