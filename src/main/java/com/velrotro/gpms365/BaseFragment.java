/*
 * Gives subclasses a log tag from the runtime class's simple name and the attached Context, which
 * stays null until onAttach runs.
 */
package com.velrotro.gpms365;

import android.content.Context;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    protected String TAG = getClass().getSimpleName();
    protected Context mContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }
}
