package com.taldavel.mobile.common;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.taldavel.mobile.util.HostedActivityHooks;
import com.taldavel.mobile.util.LocationHelper;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

/**
 * Activity which hosts a fragment where the main activity layout will be shown
 */
public class FragmentContainerActivity extends AppCompatActivity implements LocationListener
{
    /* EVENT DELEGATES */

    @Override
    public void onBackPressed()
    {
        // allows the fragment to control back button behavior
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame);
        // A fragment implementing HostedActivityHooks consumes the press by returning true from
        // onBackButton. False, or any other fragment, falls back to the default behaviour.
        if (fragment instanceof HostedActivityHooks)
        {
            if (!((HostedActivityHooks)fragment).onBackButton())
            {
                super.onBackPressed();
            }
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Misc.setActivityOrientation(this);

        setContentView(R.layout.common_frame);

        // Only on first creation. After recreation the fragment manager restores the existing
        // fragment, and adding again would stack a second copy.
        if (savedInstanceState == null)
        {
            try
            {
                // find out which fragment to launch based on the specified fragmentClassName extra
                // - fragmentClassName values which begin with "mobile.androidos.views." are hosted by
                //   com.taldavel.mobile.dotnet.DNHostFragment, which receives the intended fragment class name as an argument
                String fragmentClassName = getIntent().getStringExtra("fragmentClassName");
                Bundle args = new Bundle();

                if (fragmentClassName == null)
                {
                    throw new Exception("Error: Fragment class name not specified");
                }
                else if (fragmentClassName.toLowerCase().startsWith("mobile.androidos.views."))
                {
                    // The prefix match ignores case. The requested name travels in the arguments
                    // while the host class is instantiated instead.
                    args.putString("fragmentClassName", fragmentClassName);
                    fragmentClassName = "com.taldavel.mobile.dotnet.DNHostFragment";
                }

                // Create a new fragment to be placed in the activity layout
                Fragment fragment = (Fragment)Class.forName(fragmentClassName).getConstructor().newInstance();

                // The class needs a public no-argument constructor. Arguments are always set, and
                // are empty for ordinary fragments.
                fragment.setArguments(args);

                // Add the fragment to the 'frame' layout
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.frame, fragment);
                fragmentTransaction.commit();
            }
            catch (Exception e)
            {
                // Any failure here (missing extra, unknown class, no usable constructor) is only
                // logged and leaves the frame empty.
                LogFile.e(e);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Location updates run only while the activity is in the foreground; onResume starts them
        // again.
        LocationHelper.stopListening(this, getApplicationContext());
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        LocationHelper.startListening(this, getApplicationContext());
    }

    /**
     * These callbacks are empty; the activity only serves as the listener handed to
     * LocationHelper.
     */
    @Override
    public void onLocationChanged(Location location)
    {
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }
}
