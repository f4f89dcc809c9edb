// Part of the AppIntro stand-in (com.github.appintro, not served): the base of its slide fragments.
// AppIntro numbers each slide as it is added; a slide's toString() begins with that number and a
// ':' ("2:AppIntroCustomLayoutFragment{...}"), which is how the app's onSlideChanged reads the
// index of the slide left.
package com.github.appintro;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public abstract class AppIntroBaseFragment extends Fragment {
    static final String ARG_SLIDE_INDEX = "com.github.appintro.slide_index";

    void setSlideIndex(int index) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        args.putInt(ARG_SLIDE_INDEX, index);
    }

    public int getSlideIndex() {
        Bundle args = getArguments();
        return args == null ? -1 : args.getInt(ARG_SLIDE_INDEX, -1);
    }

    @Override
    public String toString() {
        int index = getSlideIndex();
        return index < 0 ? super.toString() : index + ":" + super.toString();
    }
}
