/*
 * Shows the sixth page of the connection guide: onCreateView inflates
 * connection_guide_layout_frag6 into the given container without attaching it, leaving that to the
 * fragment manager.
 */
package com.bellarex.psjoy.fragment.guide.connection;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bellarex.psjoy.R;

/**
 * Fragment for the sixth page of the connection guide
 */

public class GuideFragment6 extends Fragment {
    /**
     * Inflates fragments layout
     * @param inflater LayoutInflater
     * @param container container
     * @param savedInstanceState saved bundle
     * @return the inflated fragments layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No container means the fragment is placed in no view, so it gets no UI and the layout is
        // never inflated.
        if (container == null) {
            // Without a container there is no view to show
            return null;
        }

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.connection_guide_layout_frag6, container, false);
    }
}
