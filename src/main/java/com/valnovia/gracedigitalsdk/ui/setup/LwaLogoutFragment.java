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
 * A fragment containing Sign-Out and Cancel button.
 * Clicks on either button are forwarded to the parent activity.
 */
public class LwaLogoutFragment extends Fragment
{
    private OnLogoutFragmentInteractionListener mListener;

    /**
     * The framework re-creates fragments through this no-argument constructor, so no state may be
     * passed in here.
     */
    public LwaLogoutFragment()
    {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_lwa_logout, container, false);
    }

    /**
     * Binding an onClick() handler for the Sign-out and Cancel buttons.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The button is looked up through the activity's view hierarchy, so its id must be unique
        // there.
        Button signInBtn = getActivity().findViewById(R.id.lwa_logout_btn_sign_out);
        signInBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clicks arriving after onDetach find no listener and are ignored.
                if(mListener != null)
                {
                    mListener.onLogoutButtonPressed();
                }
            }
        });

        Button cancelBtn = getActivity().findViewById(R.id.lwa_logout_btn_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(mListener != null)
                {
                    mListener.onCancelButtonPressed();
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
        // Fails at attach time when the host cannot receive the button callbacks, rather than
        // silently dropping clicks later.
        if (context instanceof OnLogoutFragmentInteractionListener)
        {
            mListener = (OnLogoutFragmentInteractionListener) context;
        }
        else
        {
            throw new RuntimeException(context.toString() + " must implement OnLogoutFragmentInteractionListener");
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
        // The Sign-out screen deliberately uses the same title as the Sign-in screen.
        getActivity().getActionBar().setTitle(R.string.lwa_splash_title);
    }

    /**
     * Interface which should be implemented by the parent activity,
     * in order to get interaction with it on Sign-out or Cancel button click event.
     */
    public interface OnLogoutFragmentInteractionListener
    {
        public void onLogoutButtonPressed();
        public void onCancelButtonPressed();
    }
}
