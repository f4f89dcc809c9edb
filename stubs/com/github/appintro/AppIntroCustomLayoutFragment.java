// Stand-in for AppIntro's AppIntroCustomLayoutFragment (com.github.appintro, not served): a slide
// showing the app's own layout. newInstance(layoutResId) is called from Kotlin on the class and from
// Java as AppIntroCustomLayoutFragment.Companion.newInstance (the library is Kotlin), so both exist.
package com.github.appintro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class AppIntroCustomLayoutFragment extends AppIntroBaseFragment {
    private static final String ARG_LAYOUT_RES_ID = "com.github.appintro.layout_res_id";

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public AppIntroCustomLayoutFragment newInstance(int layoutResId) {
            AppIntroCustomLayoutFragment fragment = new AppIntroCustomLayoutFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_LAYOUT_RES_ID, layoutResId);
            fragment.setArguments(args);
            return fragment;
        }
    }

    public static AppIntroCustomLayoutFragment newInstance(int layoutResId) {
        return Companion.newInstance(layoutResId);
    }

    public AppIntroCustomLayoutFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(requireArguments().getInt(ARG_LAYOUT_RES_ID), container, false);
    }
}
