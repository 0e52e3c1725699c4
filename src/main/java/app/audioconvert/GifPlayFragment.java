/*
 * Displays the image file named by the "path" argument and titles the toolbar with the file name.
 * On API 28 and later, ImageDecoder turns the file into a Drawable, and an animated GIF becomes an
 * Animatable that is started. Otherwise, or if decoding throws, BitmapFactory shows a still
 * bitmap.
 */
package app.audioconvert;

import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;

import com.videoeditor.photoeditor.videomaker.free.R;

import java.io.File;

/** Shows a saved GIF from My studio, animated on API 28 and later. */
public class GifPlayFragment extends BaseFragment {

    /**
     * path must not be null: setupToolbar and initViews both build a File from it, and new
     * File(null) throws NullPointerException.
     */
    public static GifPlayFragment newInstance(String path) {
        Bundle args = new Bundle();
        args.putString("path", path);
        GifPlayFragment fragment = new GifPlayFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getToolbar().setTitle(new File(requireArguments().getString("path")).getName());
        getToolbar().setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        getToolbar().setNavigationOnClickListener(v -> requireActivity().onBackPressed());
    }

    @Override
    public void initViews() {
        ImageView imageView = findViewById(R.id.iv_gif);
        File file = new File(requireArguments().getString("path"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(file));
                imageView.setImageDrawable(drawable);
                // An animated drawable from ImageDecoder stays still until start is called; static
                // images give a plain drawable and skip this.
                if (drawable instanceof Animatable) ((Animatable) drawable).start();
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Before API 28, or when decoding fails: the first frame (the toolbar shows the name).
        imageView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_gif_play;
    }
}
