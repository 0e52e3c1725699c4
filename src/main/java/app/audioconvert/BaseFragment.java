/*
 * Template for the app's screens. onCreateView inflates the subclass layout, then onViewCreated
 * runs setupToolbar before initialize, which calls initViews. Subclasses override setupToolbar,
 * calling super first so that getToolbar is set, and initViews. Both run after the view exists, so
 * findViewById works in them. onAttach initialises AppPreferences, so getInstance is ready in
 * every later hook. The navigation helpers add to or replace the given container and push a back
 * stack entry.
 */
package app.audioconvert;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.util.AppPreferences;

import com.videoeditor.photoeditor.videomaker.free.R;

/**
 * Base of the app's screens: inflates getLayoutId(), sets up the toolbar, then calls initialize().
 * Screens are shown in MainActivity's R.id.view_container with a back stack entry.
 */
public abstract class BaseFragment extends Fragment {
    /**
     * Container id that subclasses pass to addFragment or showFragment.
     */
    protected int container = R.id.view_container;
    protected boolean isPurchased = false;
    private Toolbar toolbar;

    protected abstract int getLayoutId();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        AppPreferences.init(context);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), parent, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: toolbar overrides call getToolbar(), which stays null until
        // super.setupToolbar has run, and initViews may rely on the toolbar being set up.
        setupToolbar();
        initialize();
    }

    public void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void initViews() {
    }

    public void initialize() {
        initViews();
    }

    /**
     * Typed lookup in this fragment's view. requireView throws IllegalStateException before
     * onCreateView has returned or after the view is destroyed.
     */
    public <T extends View> T findViewById(int id) {
        return requireView().findViewById(id);
    }

    public View findView(int id) {
        return requireView().findViewById(id);
    }

    /**
     * Same as replaceFragment; the current screen's view is removed and comes back on back press.
     */
    public void showFragment(BaseFragment fragment, int container) {
        replaceFragment(fragment, container);
    }

    /**
     * Keeps the current fragment and its view under the new one; a back press pops only the added
     * fragment.
     */
    public void addFragment(BaseFragment fragment, int container) {
        requireActivity().getSupportFragmentManager().beginTransaction()
                .add(container, fragment)
                .addToBackStack(null)
                .commit();
    }

    public void replaceFragment(BaseFragment fragment, int container) {
        requireActivity().getSupportFragmentManager().beginTransaction()
                .replace(container, fragment)
                .addToBackStack(null)
                .commit();
    }
}
