/*
 * Lists the "list_video" videos by name and, after the save dialog, starts ConvertService with an
 * argument list of inputs, a filter graph and encoder options that joins them. The toolbar's save
 * item opens a SaveTask with a time-stamped default name. This fragment is that dialog's
 * ActionListener: onNameEntered builds the output path and the command, and the error callbacks
 * show toasts. videos and duration are filled in initViews and read later, when saving.
 */
package app.audioconvert;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import app.listener.ActionListener;
import app.save.SaveTask;
import app.util.AppPreferences;
import app.util.FileUtils;
import app.util.toast.AppToaster;

import com.renvito.videoeditor.model.VideoModel;
import com.renvito.videoeditor.service.ConvertService;
import com.videoeditor.photoeditor.videomaker.free.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Shows the "list_video" videos in order and joins them into one video, re-encoded to the first
 * video's size, through ConvertService.
 */
public class MergeFragment extends BaseFragment implements ActionListener {
    /**
     * Sent as extra_type_convert with every merge job.
     */
    private static final int TYPE_MERGE = 3;
    private ArrayList<VideoModel> videos;
    /**
     * Read from "duration_video_merger" and sent as extra_duration. It is also sent as
     * extra_duration_destination_file after an integer division by 1000, which truncates: 65400
     * becomes 65.
     */
    private long duration;
    /**
     * Kept so that onDialogClose can dismiss the dialog it opened; null until the save item is
     * tapped.
     */
    private SaveTask saveTask;

    public static MergeFragment newInstance(Bundle bundle) {
        MergeFragment fragment = new MergeFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_merge;
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(v -> getFragmentManager().popBackStack());
        getToolbar().setTitle(getString(R.string.merge_videos));
        getToolbar().getMenu().clear();
        getToolbar().inflateMenu(R.menu.menu_save);
        getToolbar().setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.item_save) {
                // The default name is VM_ followed by the local time as yyyyMMdd_HHmmss; Locale.US
                // keeps the digits ASCII whatever the device language.
                String name = "VM_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(System.currentTimeMillis());
                saveTask = new SaveTask(getContext(), this, name, getString(R.string.save));
                saveTask.show();
            }
            // Returning true marks every menu click as handled, including items other than save.
            return true;
        });
    }

    @Override
    public void initViews() {
        // Both arguments must be present: a missing list makes the loop below throw
        // NullPointerException, and a missing duration reads as 0.
        videos = getArguments().getParcelableArrayList("list_video");
        duration = getArguments().getLong("duration_video_merger");
        List<String> names = new ArrayList<>();
        for (VideoModel video : videos) {
            names.add(video.getName());
        }
        ListView listView = findViewById(R.id.lv_video);
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onNameEntered(String name, String extra) {
        // An empty preference means no folder has been saved in Settings, so the default folder on
        // shared storage is used. A saved folder always ends with "/", so the name can be appended
        // directly.
        String folder = AppPreferences.getInstance().get("local_save_file", String.class, "");
        if (TextUtils.isEmpty(folder)) {
            folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BsVideoEditor/";
        }
        // Creates the folder and any missing parents; does nothing if the folder already exists.
        new File(folder).mkdirs();
        String outputPath = folder + name + ".mp4";
        // An existing file is never overwritten. SaveTask has already dismissed its dialog, so the
        // user must reopen it from the menu and pick another name.
        if (new File(outputPath).exists()) {
            Toast.makeText(getContext(), getString(R.string.name_file_exist), Toast.LENGTH_SHORT).show();
            return;
        }
        // extra_video_path is the first video, which is also the one whose resolution sets the
        // output frame size.
        requireContext().startService(new Intent(getContext(), ConvertService.class)
                .setAction("action_convert")
                .putExtra("extra_command_execute", buildCommand(outputPath))
                .putExtra("extra_video_path", videos.get(0).getPath())
                .putExtra("extra_video_title", name)
                .putExtra("extra_new_video_path", outputPath)
                .putExtra("extra_duration", duration)
                .putExtra("extra_type_convert", TYPE_MERGE)
                .putExtra("extra_duration_destination_file", (int) (duration / 1000)));
    }

    /**
     * Scales and pads every video to the first one's "WxH" at 30 fps and concatenates them; a video
     * without sound gets a silent track of its length (an anullsrc input after the videos).
     */
    private String[] buildCommand(String outputPath) {
        // A resolution of "1280x720" becomes "1280:720", the W:H form the scale and pad filters
        // take.
        String size = videos.get(0).getResolution().replace('x', ':');
        List<String> command = new ArrayList<>();
        List<String> silence = new ArrayList<>();
        StringBuilder filter = new StringBuilder();
        StringBuilder concat = new StringBuilder();
        for (int i = 0; i < videos.size(); i++) {
            VideoModel video = videos.get(i);
            // Inputs 0 to n-1 are the videos in list order, so the labels [i:v] and [i:a] match
            // the list index.
            command.addAll(Arrays.asList("-i", video.getPath()));
            // For i = 0 and size 1280:720 this appends a chain labelled [v0] that shrinks the
            // video to fit inside 1280x720 and centres it with borders. It also sets square pixels
            // and 30 fps, so every segment matches for concat.
            filter.append("[").append(i).append(":v]scale=").append(size)
                    .append(":force_original_aspect_ratio=decrease,pad=").append(size)
                    .append(":(ow-iw)/2:(oh-ih)/2,setsar=1,fps=30[v").append(i).append("];");
            int audioInput = i;
            // concat needs an audio stream in every segment, so a video without sound takes a
            // generated silent input instead of its own.
            if (!FileUtils.hasAudio(video.getPath())) {
                // Each silent input adds six arguments, so silence.size() / 6 counts the earlier
                // ones. With three videos where the second and third have no sound, they get
                // inputs 3 and 4.
                audioInput = videos.size() + silence.size() / 6;
                // -t cuts the endless anullsrc source to the video's length; the duration is in
                // milliseconds, hence the ms suffix.
                silence.addAll(Arrays.asList("-f", "lavfi", "-t", video.getDuration() + "ms",
                        "-i", "anullsrc=r=44100:cl=stereo"));
            }
            concat.append("[v").append(i).append("][").append(audioInput).append(":a]");
        }
        // The silent inputs go after all the video inputs, which matches the indices computed
        // above.
        command.addAll(silence);
        // Example for two videos where only the second has no sound: the tail is
        // [v0][0:a][v1][2:a]concat=n=2:v=1:a=1.
        concat.append("concat=n=").append(videos.size()).append(":v=1:a=1");
        // Each chain already ends with ';', so concat follows directly and the whole graph is one
        // argument; the output is H.264 with the ultrafast preset and AAC audio.
        command.addAll(Arrays.asList("-filter_complex", filter.toString() + concat,
                "-c:v", "libx264", "-preset", "ultrafast", "-c:a", "aac", outputPath));
        return command.toArray(new String[0]);
    }

    @Override
    public void onNameInvalid() {
        AppToaster.makeText(getContext(), getString(R.string.name_file_can_not_contain_character), AppToaster.LENGTH_LONG, 3).show();
    }

    @Override
    public void onNameEmpty() {
        AppToaster.makeText(getContext(), getString(R.string.name_file_can_not_empty), AppToaster.LENGTH_LONG, 3).show();
    }

    @Override
    public void onDialogClose() {
        // Cancel path: saveTask was set when the dialog was shown, so it is not null here.
        saveTask.dismiss();
    }
}
