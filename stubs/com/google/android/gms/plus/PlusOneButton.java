/*
 * Stand-in for Google+'s PlusOneButton: a "+1" view. A click gives the +1 intent (viewing the URL)
 * to the OnPlusOneClickListener, or else starts it from the activity with the request code.
 */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class PlusOneButton extends FrameLayout {
    private String mUrl;
    private int mActivityRequestCode;
    private OnPlusOneClickListener mListener;

    public interface OnPlusOneClickListener {
        void onPlusOneClick(Intent intent);
    }

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A plain "+1" label stands in for the library's styled button.
        TextView label = new TextView(context);
        label.setText("+1");
        addView(label);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                plusOne();
            }
        });
    }

    public void initialize(String url, OnPlusOneClickListener listener) {
        mUrl = url;
        mListener = listener;
    }

    public void initialize(String url, int activityRequestCode) {
        mUrl = url;
        mActivityRequestCode = activityRequestCode;
        mListener = null;
    }

    private void plusOne() {
        if (mUrl == null) return;
        // The library gets its +1 intent through Google Play services; here it only views the URL.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
        if (mListener != null) {
            mListener.onPlusOneClick(intent);
            return;
        }
        Context context = getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, mActivityRequestCode);
        }
    }
}
