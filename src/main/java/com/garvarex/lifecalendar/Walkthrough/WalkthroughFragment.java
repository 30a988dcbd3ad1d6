/*
 * Builds one walkthrough page, whose title, description and image depend on an integer type.
 * newInstance puts the type in the fragment's argument bundle, which the system restores when it
 * recreates the fragment with the no-argument constructor. onCreateView reads that type, picks one
 * of four resource sets, and renders the title as HTML.
 */
package com.garvarex.lifecalendar.Walkthrough;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvarex.lifecalendar.R;

public class WalkthroughFragment extends Fragment {

    /**
     * Assigned from the arguments in onCreateView, not in newInstance.
     */
    int fragmentType;

    TextView titleView;
    TextView descriptionView;
    ImageView imageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept as a String so it can be parsed as HTML once, after the branch. The description
        // text is set directly instead.
        String title;

        // setting up views

        View rootView = inflater.inflate(
                R.layout.fragment_walkthrough_view, container, false);

        imageView = (ImageView) rootView.findViewById(R.id.image_view);
        titleView = (TextView) rootView.findViewById(R.id.title_textview);
        descriptionView = (TextView) rootView.findViewById(R.id.description_textview);


        // This requires the fragment to be built through newInstance: with the bare constructor,
        // getArguments() is null. A bundle without the key gives type 1.
        fragmentType = getArguments().getInt("fragmentType", 1);


        // changing views based on fragment designation
        if (fragmentType == 1) {
            title = getString(R.string.walkthrough_title_1);
            descriptionView.setText(R.string.walkthrough_message_1);
            imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.week_boxes_pic));

        } else if (fragmentType == 2) {
            title = getString(R.string.walkthrough_title_2);
            descriptionView.setText(R.string.walkthrough_message_2);
            imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.week_notes_pic));

        } else if (fragmentType == 3){
            title = getString(R.string.walkthrough_title_3);
            descriptionView.setText(R.string.walkthrough_message_3);
            imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.features_pic));

        } else {
            // Any type other than 1, 2 or 3, such as 0 or 4, lands here and reuses the week-boxes
            // image.
            title = getString(R.string.walkthrough_title_4);
            descriptionView.setText(R.string.walkthrough_message_4);
            imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.week_boxes_pic));

        }

        // set title with proper HTML
        titleView.setText(Html.fromHtml(title));

        return rootView;
    }

    public static WalkthroughFragment newInstance(int fragmentType) {
        WalkthroughFragment fragment = new WalkthroughFragment();

        Bundle args = new Bundle();
        args.putInt("fragmentType", fragmentType);
        // Arguments are used rather than constructor parameters because they survive the fragment
        // being recreated.
        fragment.setArguments(args);

        return fragment;
    }

}
