/*
 * One reusable row for the app's music and video lists. create inflates item_music without
 * attaching it, because RecyclerView attaches rows itself. The constructor finds the two text
 * views once, and bind refills them on every reuse. The click handler is set once per holder and
 * reads the position at tap time, so it stays correct after the row is rebound to another item.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.FileUtils;

import com.videoeditor.photoeditor.videomaker.free.R;

/** A row of item_music (a name and a duration) for the app's lists; a tap reports its position. */
public class RowHolder extends RecyclerView.ViewHolder {
    private final TextView title;
    private final TextView duration;

    private RowHolder(View view, MusicAdapter.OnItemClickListener listener) {
        super(view);
        title = view.findViewById(R.id.tv_item_title);
        duration = view.findViewById(R.id.tv_item_duration);
        view.setOnClickListener(v -> listener.onItemClick(getAdapterPosition()));
    }

    public static RowHolder create(ViewGroup parent, MusicAdapter.OnItemClickListener listener) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_music, parent, false), listener);
    }

    public void bind(String name, long durationMs) {
        title.setText(name);
        duration.setText(FileUtils.formatTime(durationMs));
    }
}
