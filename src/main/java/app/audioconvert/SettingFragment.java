/*
 * Settings screen with one text field for the output folder. initViews shows the saved
 * "local_save_file" value, or the default folder on shared storage when none is saved. The button
 * trims the text, adds a trailing "/" and writes the result to AppPreferences, where MergeFragment
 * reads it when it builds output paths.
 */
package app.audioconvert;

import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.videoeditor.photoeditor.videomaker.free.R;

import app.util.AppPreferences;

/** Edits the save folder ("local_save_file") that the conversions write to. */
public class SettingFragment extends BaseFragment {

    /**
     * The arguments bundle is empty; the screen takes no parameters.
     */
    public static SettingFragment newInstance() {
        Bundle args = new Bundle();
        SettingFragment fragment = new SettingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getToolbar().setTitle(R.string.settings);
        getToolbar().setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        getToolbar().setNavigationOnClickListener(v -> requireActivity().onBackPressed());
    }

    @Override
    public void initViews() {
        EditText etFolder = findViewById(R.id.et_save_folder);
        String folder = AppPreferences.getInstance().get("local_save_file", String.class, "");
        if (TextUtils.isEmpty(folder)) {
            // Same default folder that MergeFragment falls back to, so the field shows where files
            // go even before anything has been saved.
            folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BsVideoEditor/";
        }
        etFolder.setText(folder);
        findViewById(R.id.btn_save_folder).setOnClickListener(v -> {
            String path = etFolder.getText().toString().trim();
            // Empty goes back to the default folder; otherwise the path always ends with "/".
            if (!path.isEmpty() && !path.endsWith("/")) path += "/";
            AppPreferences.getInstance().put("local_save_file", path);
            // The field is rewritten with the stored value, so a "/" that was added becomes
            // visible: "/sdcard/Out" is shown and stored as "/sdcard/Out/".
            etFolder.setText(path);
            Toast.makeText(requireContext(), R.string.save_folder_saved, Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_setting;
    }
}
