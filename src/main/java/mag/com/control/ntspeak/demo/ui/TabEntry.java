package mag.com.control.ntspeak.demo.ui;

import android.app.Fragment;

/**
 * Plain holder that pairs a tab position with the fragment shown for it.
 */
public class TabEntry {
    @SuppressWarnings("unused")
	public int index;
    @SuppressWarnings("unused")
	public Fragment fragment;
    /* Pairs a tab index with its fragment */
    public TabEntry(int index, Fragment fragment) {
       this.index = index;
       this.fragment = fragment;
    }
}
