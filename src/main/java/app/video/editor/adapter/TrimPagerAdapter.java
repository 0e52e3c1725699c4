/*
 * Supplies three blank Fragment pages so the editor's tab strip has three tabs; no page holds
 * content.
 */
package app.video.editor.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/** The editor's three tabs (trim, GIF, music). Its pager stays hidden: the pages are empty. */
public class TrimPagerAdapter extends FragmentPagerAdapter {
    public TrimPagerAdapter(FragmentManager fragmentManager) {
        // With this behavior only the page on screen reaches the resumed state.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        return new Fragment();
    }

    @Override
    public int getCount() {
        return 3;
    }
}
