/*
 * Binds each candidate VideoModel in the picker's left-hand list to a RowHolder, showing its name
 * and its duration string parsed as milliseconds. Taps report the adapter position to the listener
 * that every row shares.
 */
package app.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.renvito.videoeditor.model.VideoModel;
import com.yalantis.multiselection.lib.adapter.BaseLeftAdapter;

/** The videos to pick from (left list of the merge picker): name and duration rows. */
public class VideoAdapter extends BaseLeftAdapter<VideoModel, RowHolder> {
    private final MusicAdapter.OnItemClickListener listener;

    public VideoAdapter(Context context, MusicAdapter.OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return RowHolder.create(parent, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        VideoModel video = getItems().get(position);
        // getDuration() must be a whole number, or Long.parseLong throws while the row binds.
        holder.bind(video.getName(), Long.parseLong(video.getDuration()));
    }
}
