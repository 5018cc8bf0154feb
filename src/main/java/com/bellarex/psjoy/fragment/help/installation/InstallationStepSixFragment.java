/*
 * Shows the last step of the installation guide: onCreateView inflates
 * installation_guide_layout_frag6 without attaching it and wires its btnClose button to a listener
 * that finishes the hosting activity, which closes the guide.
 */
package com.bellarex.psjoy.fragment.help.installation;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bellarex.psjoy.R;

/**
 * Fragment for the sixth step of the installation guide, whose button closes the guide
 */

public class InstallationStepSixFragment extends Fragment {

    /**
     * One listener per fragment, made with the fragment and set on the button each time the view
     * is created.
     */
    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // getActivity() returns null once the fragment is detached, so a late click then does
            // nothing.
            Activity activity = getActivity();
            if (activity != null)
                activity.finish();
        }
    };

    /**
     * Inflates fragments layout
     * @param inflater LayoutInflater
     * @param container container
     * @param savedInstanceState saved bundle
     * @return the inflated fragments layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No container means the fragment is placed in no view, so no layout is inflated and no
        // button is wired.
        if (container == null) {
            // Without a container there is no view to show
            return null;
        }

        // Inflate the layout for this fragment
        View layout = inflater.inflate(R.layout.installation_guide_layout_frag6, container, false);

        // The layout must contain btnClose; findViewById gives null otherwise, and setting the
        // listener then throws.
        Button btnClose = layout.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(closeClickListener);
        return layout;
    }
}
