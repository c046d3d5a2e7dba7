/*
 * Shows R.layout.fragment_loginctrls, inflated without attaching so the framework adds it to the
 * container.
 */
package com.ixralor.goods;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentLoginCtrls extends Fragment
{
    /**
     * A public no-argument constructor lets the framework re-create this fragment.
     */
    public FragmentLoginCtrls()
    {

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_loginctrls, container, false);

        return view;
    }
}
