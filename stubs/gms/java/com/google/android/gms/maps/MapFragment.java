/*
 * Stand-in for Google Play services, which these machines lack: only the members that the app calls.
 * It draws no map and talks to no Google server. See README.md, "Stand-ins".
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** A fragment holding a {@link GoogleMap} that records what is put on it. */
public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public final GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xFFB3E5FC);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A real map reports its first camera position once it has been laid out and drawn.
        getView().post(new Runnable() {
            @Override
            public void run() {
                map.showFirstCamera();
            }
        });
    }
}
