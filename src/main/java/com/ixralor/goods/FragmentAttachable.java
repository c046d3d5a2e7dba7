/*
 * Base fragment that binds to a hosting ActivityShowcase, registers itself with contextManager
 * between attach and detach, and logs each lifecycle callback. It wraps the subclass's view from
 * onInitGui in a FrameLayout that is created once and reused whenever the view is rebuilt. The
 * transition name and URI are written to the saved-state bundle and read back in onCreate and
 * onCreateView, and the subclass's onInitState and onSaveState handle their own keys. On resume, a
 * non-empty transition name together with a URI is passed to the activity's setClickableButton.
 */
package com.ixralor.goods;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class FragmentAttachable extends Fragment
{
    /**
     * Bundle keys under which onSaveStateInternal stores the transition fields and
     * onInitStateInternal restores them.
     */
    private static final String BUNDLE_FRAGATTACH_TRANS_URI     = "BUNDLE_FRAGATTACH_TRANS_URI";
    private static final String BUNDLE_FRAGATTACH_TRANS_NAME    = "BUNDLE_FRAGATTACH_TRANS_NAME";
    private static final String KEY_TOKEN_FATTACH               = "KEY_TOKEN_FATTACH";

    enum referrer
    {
        NONE,
        GOOGLESEARCH,
        GOOGLECRAWLER,
        LINK
    }

    protected Uri m_transitionUri;
    protected String m_transitionName;
    protected String m_token;

    /**
     * Set in onAttach from the host context. onCreateView and onResume use it, so both depend on
     * the fragment being attached to an ActivityShowcase.
     */
    protected ActivityShowcase m_act = null;
    /**
     * Outer FrameLayout that outlives onDestroyView, so later onCreateView calls reuse it instead
     * of calling onInitGui again.
     */
    protected ViewGroup m_rootView = null;
    protected Bundle    m_bundle = null;

    protected referrer m_referrer = referrer.NONE;


    public FragmentAttachable()
    {
    }

    /**
     * Values set here survive recreation only through the saved-state bundle, because the
     * framework rebuilds fragments with the no-argument constructor.
     */
    public FragmentAttachable(Uri targetUri, String transitionName)
    {
        m_transitionUri = targetUri;
        m_transitionName = transitionName;
    }


    protected referrer getReferrer()
    {
        logger.d(String.format("[%s] get ref: %s", this.getClass().getSimpleName(), m_referrer),
                info.isDebug());
        return m_referrer;
    }

    /**
     * The log line prints m_referrer before the assignment, so it shows the value being replaced.
     */
    protected void setReferrer(referrer ref)
    {
        logger.d(String.format("[%s] set ref: %s", this.getClass().getSimpleName(), m_referrer),
                info.isDebug());
        m_referrer = ref;
    }

    public void setBundle(Bundle bundle)
    {
        m_bundle = bundle;
    }

    public Bundle getBundle()
    {
        return m_bundle;
    }

    // /////////////////////////////////////////////////////////////////////////
    // FRAGMENT LIFE-CYCLE
    // /////////////////////////////////////////////////////////////////////////
    // 1. onAttach
    // 2. onCreate
    // 3. onCreateView
    // 4. onViewCreated
    // 5. onActivityCreated
    // 6. onViewStateRestored
    // 7. onStart
    // 8. onResume
    //
    // 9. onPause
    // 10. onStop
    // 11. onSaveInstanceState
    // 12. onDestroyView
    // 13. onDestroy
    // 14. onDetach
    // /////////////////////////////////////////////////////////////////////////

    //[ 1. onAttach ////////////////////////////////////////////////////////////
    @Override
    public void onAttach(Context ctx)
    {
        super.onAttach(ctx);

        try
        {
            // If the host is not an ActivityShowcase, the cast fails and the exception is rethrown
            // with a message naming the context. onActivityBound runs only after m_act has been
            // set.
            m_act = (ActivityShowcase) ctx;
            onActivityBound();
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(ctx.toString() + " must be an ActivityShowcase!");
        }

        // Paired with remFragment in onDetach.
        contextManager.addFragment(this);

        logger.i(String.format("onAttach : %s", this.getClass().getSimpleName()), info.DEBUG_FRAGMENT_CALLBACKS);
    }

    //[ 2. onCreate ////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Restores the transition fields early. onCreateView restores them again, so onInitState
        // can run twice with the same bundle for one creation.
        onInitStateInternal(savedInstanceState);

        logger.i(String.format("onCreate : %s", this.getClass().getSimpleName()), info.DEBUG_FRAGMENT_CALLBACKS);
    }

    //[ 3. onCreateView //////////////////////////////////////////////////////////////////////////////////////////////
    // GUI is initialized here; an existing root view is detached from its parent and reused.
    // The saved state is applied on every call.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // On the first view creation, the root uses the activity as its context and holds whatever
        // onInitGui returns.
        if (m_rootView == null)
        {
            m_rootView = new FrameLayout(m_act);

            onInitStateInternal(savedInstanceState);
            View fragmentView = onInitGui(inflater);
            m_rootView.addView(fragmentView);
        }
        else
        {
            // Android refuses to add a view that still has a parent, so the reused root is taken
            // out of its old container before it is returned.
            if((ViewGroup)m_rootView.getParent() != null)
            {
                ((ViewGroup) m_rootView.getParent()).removeView(m_rootView);
            }
            onInitStateInternal(savedInstanceState);
        }

        logger.i(String.format("onCreateView : %s", this.getClass().getSimpleName()), info.DEBUG_FRAGMENT_CALLBACKS);
        return m_rootView;
    }

    /**
     * Does nothing when there is no saved state, so onInitState is only ever called with a
     * non-null bundle. Each key is read only if present, and current values are kept otherwise.
     */
    private void onInitStateInternal(Bundle savedState)
    {
        if (savedState != null)
        {
            if (savedState.containsKey(BUNDLE_FRAGATTACH_TRANS_NAME))
            {
                m_transitionName = savedState.getString(BUNDLE_FRAGATTACH_TRANS_NAME);
            }

            if (savedState.containsKey(BUNDLE_FRAGATTACH_TRANS_URI))
            {
                m_transitionUri = savedState.getParcelable(BUNDLE_FRAGATTACH_TRANS_URI);
            }

            onInitState(savedState);
        }
    }

    /**
     * Empty transition names and null URIs are not written, so restoring leaves those fields as
     * they are. onSaveState is called even when outState is null.
     */
    private void onSaveStateInternal(Bundle outState)
    {
        if (outState != null)
        {
            if (util.isStrNotEmpty(m_transitionName))
            {
                outState.putString(BUNDLE_FRAGATTACH_TRANS_NAME, m_transitionName);
            }

            if (m_transitionUri != null)
            {
                outState.putParcelable(BUNDLE_FRAGATTACH_TRANS_URI, m_transitionUri);
            }
        }

        onSaveState(outState);
    }


    //[ 5. onActivityCreated //////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        logger.i(String.format("onActivityCreated : %s", this.getClass().getSimpleName()), info.DEBUG_FRAGMENT_CALLBACKS);
    }

    //[ 6. onViewStateRestored ///////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);

        logger.i(String.format("onViewStateRestored : %s", this.getClass().getSimpleName()), info.DEBUG_FRAGMENT_CALLBACKS);
    }

    //[ 7. onStart //////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onStart()
    {
        super.onStart();

        logger.i(String.format("onStart : %s", this.getClass().getSimpleName()), info.DEBUG_FRAGMENT_CALLBACKS);
    }

    //[ 8. onResume //////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onResume()
    {
        super.onResume();

        // Both the name and the URI must be present; otherwise the activity's button is not
        // touched.
        if(util.isStrNotEmpty(m_transitionName) && m_transitionUri != null)
        {
            m_act.setClickableButton(m_transitionName, m_transitionUri);
        }

        logger.i(String.format("onResume : %s", this.getClass().getSimpleName()), info.DEBUG_FRAGMENT_CALLBACKS);
    }

    //[ 9. onPause /////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onPause()
    {
        super.onPause();

        logger.e(String.format("onPause : %s", this.getClass().getSimpleName()), info.DEBUG_FRAGMENT_CALLBACKS);
    }

    //[ 10.onStop ////////////////////////////////////////
    @Override
    public void onStop()
    {
        super.onStop();

        logger.e(String.format("onStop : %s", this.getClass().getSimpleName()), info.DEBUG_FRAGMENT_CALLBACKS);
    }

    //[ 12.onDestroyView ////////////////////////////////////////
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        logger.e(String.format("onDestroyView : %s", this.getClass().getSimpleName()), info.DEBUG_FRAGMENT_CALLBACKS);
    }

    //[ 13.onDestroy ////////////////////////////////////////
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Drops the bundle given through setBundle, so getBundle returns null after this.
        m_bundle = null;

        logger.e(String.format("onDestroy : %s", this.getClass().getSimpleName()), info.DEBUG_FRAGMENT_CALLBACKS);
    }


    //[ 14.onDetach ////////////////////////////////////////
    @Override
    public void onDetach()
    {
        super.onDetach();

        contextManager.remFragment(this);

        logger.e(String.format("onDetach: %s", this.getClass().getSimpleName()), info.DEBUG_FRAGMENT_CALLBACKS);
    }

    //[ 11.onSaveInstanceState //////////////////////////////////////
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        onSaveStateInternal(outState);

        logger.e(String.format("onSaveInstanceState: %s", this.getClass().getSimpleName()), info.DEBUG_FRAGMENT_CALLBACKS);
    }

    //[ 15.onCreateOptionsMenu ////////////////////////////////////////
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        logger.i(String.format("onCreateOptionsMenu: %s", this.getClass().getSimpleName()), info.DEBUG_FRAGMENT_CALLBACKS);
    }

    // /////////////////////////////////////////////////////////////////////////
    // VIRTUALS AND ABSTRACTS
    // /////////////////////////////////////////////////////////////////////////
    protected abstract View onInitGui(LayoutInflater inflater);
    /**
     * onInitState receives only non-null saved bundles. onSaveState receives the bundle after the
     * transition keys have been written.
     */
    protected abstract void onInitState(Bundle savedInstanceState);
    protected abstract void onSaveState(Bundle outState);

    /**
     * Optional hook that onAttach calls once m_act is set; the default does nothing.
     */
    protected void onActivityBound(){}
}
