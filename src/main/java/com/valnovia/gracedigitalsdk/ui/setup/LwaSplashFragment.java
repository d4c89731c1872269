package com.valnovia.gracedigitalsdk.ui.setup;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valnovia.gracedigitalsdk.R;

/**
 * A fragment containing Sign-In button.
 * Clicks on the button are forwarded to the parent activity.
 */
public class LwaSplashFragment extends Fragment
{
    private OnSplashFragmentInteractionListener mListener;

    /**
     * The framework re-creates fragments through this no-argument constructor, so no state may be
     * passed in here.
     */
    public LwaSplashFragment()
    {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lwa_splash, container, false);
    }

    /**
     * Binds the onClick() method to the Sign-in button.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The button is looked up through the activity's view hierarchy, so its id must be unique
        // there.
        Button signInBtn = getActivity().findViewById(R.id.lwa_splash_btn_sign_in);
        signInBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clicks arriving after onDetach find no listener and are ignored.
                if(mListener != null)
                {
                    mListener.onLoginButtonPressed();
                }
            }
        });
    }

    /**
     * This fragment is used inside a larger parent Activity, so we need to make sure
     * it knows how to inform the parent about a button click.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Fails at attach time when the host cannot receive the click callback.
        if (context instanceof OnSplashFragmentInteractionListener)
        {
            mListener = (OnSplashFragmentInteractionListener) context;
        }
        else
        {
            throw new RuntimeException(context.toString() + " must implement OnSplashFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Dropping the reference keeps the detached fragment from holding on to the activity.
        mListener = null;
    }

    /**
     * When fragment resumed, set the default title to Sign-In.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        getActivity().getActionBar().setTitle(R.string.lwa_splash_title);
    }

    /**
     * Interface which should be implemented by the parent activity,
     * in order to get interaction with it on Sign-in button click event.
     */
    public interface OnSplashFragmentInteractionListener
    {
        public void onLoginButtonPressed();
    }
}
