/*
 * Shows the imprint text, rendered from an HTML string resource in light Roboto, and hides a debug
 * gesture on it: a fast run of taps on the text triggers a debug file upload and a short toast.
 */
package com.alvonia.feedback.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alvonia.feedback.R;
import com.alvonia.feedback.TYPEFACE;
import com.alvonia.insight.InsightCore;

public class ImprintFragment extends Fragment {

    /**
     * Counts taps made within one second of the tap before; any slower tap resets it to zero, and
     * so does each upload.
     */
    private int mTapCount;
    private long mLastTapTimestamp;

    public ImprintFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View returnView = inflater.inflate(R.layout.fragment_imprint, container, false);

        TextView textViewImprint = (TextView) returnView.findViewById(R.id.textViewImprint);
        textViewImprint.setTypeface(TYPEFACE.RobotoLight(getActivity()));
        textViewImprint.setText(Html.fromHtml(getActivity().getString(R.string.imprint)));
        textViewImprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long tsNow = System.currentTimeMillis();
                // Worked case: the first tap sees a large gap from the initial timestamp of 0 and
                // resets the count, so the upload fires on the twelfth tap when each of taps two
                // to twelve follows the one before within 1000 ms.
                if ((tsNow - mLastTapTimestamp) < 1000) {
                    mTapCount++;
                    if (mTapCount > 10) {
                        InsightCore.DEBUG_uploadFiles();
                        mTapCount = 0;
                        Toast.makeText(getActivity(), "DEBUG_UPLOAD", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    mTapCount = 0;
                }
                mLastTapTimestamp = tsNow;
            }
        });


        return (returnView);
    }
}
