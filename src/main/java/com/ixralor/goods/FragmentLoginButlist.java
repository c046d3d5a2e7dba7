/*
 * Shows R.layout.fragment_butlist. It is inflated with false, so the framework, not this method,
 * attaches the view to its container.
 */
package com.ixralor.goods;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentLoginButlist extends Fragment
{
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_butlist, container, false);

        return view;
    }
}
