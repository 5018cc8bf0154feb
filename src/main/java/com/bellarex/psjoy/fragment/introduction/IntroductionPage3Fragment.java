package com.bellarex.psjoy.fragment.introduction;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bellarex.psjoy.R;

/**
 * Fragment for the third page of the introduction guide
 */

public class IntroductionPage3Fragment extends Fragment {
    /**
     * Inflates fragments layout
     * @param inflater LayoutInflater
     * @param container container
     * @param savedInstanceState saved bundle
     * @return the inflated fragments layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container null is returned and the fragment has no view. Otherwise
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        if (container == null) {
            // Without a container there is no view to show
            return null;
        }

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.introduction_guide_layout_frag3, container, false);
    }
}
