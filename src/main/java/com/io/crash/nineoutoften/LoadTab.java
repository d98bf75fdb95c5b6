package com.io.crash.nineoutoften;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The players-loading page of LoadingActivity: slot states, totals, timer and names.
 */
public class LoadTab extends Fragment {
    static LoadingActivity parent;

    public static void setParent(LoadingActivity activity) {
        parent = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_load, container, false);
    }

    // The view stands in the activity by now, so the parent can look up its views.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        parent.onLoadTabDone();
    }
}
