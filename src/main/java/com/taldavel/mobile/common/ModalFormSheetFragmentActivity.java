package com.taldavel.mobile.common;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.taldavel.mobile.util.HostedActivityHooks;
import com.taldavel.mobile.util.LocationHelper;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobilelib.R;

/**
 * A fragment hosting activity shown as a modal sheet with a close button in its toolbar
 */
public class ModalFormSheetFragmentActivity extends AppCompatActivity implements LocationListener
{
    /* EVENT DELEGATES */

    @Override
    public void onBackPressed()
    {
        // allows the fragment to control back button behavior
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame);
        // A fragment implementing HostedActivityHooks consumes the press by returning true from
        // onBackButton; otherwise the default behaviour applies.
        if (fragment instanceof HostedActivityHooks)
        {
            if (!((HostedActivityHooks)fragment).onBackButton())
            {
                // use default context back behavior
                super.onBackPressed();
            }
        }
        else
        {
            // use default context back behavior
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must contain my_toolbar. Its navigation button finishes the activity, which
        // closes the sheet.
        setContentView(R.layout.common_modal);

        // add a navigation close button
        setSupportActionBar((Toolbar) findViewById(R.id.my_toolbar));
        ((Toolbar) findViewById(R.id.my_toolbar)).setNavigationOnClickListener(v -> this.finish());

        // Only on first creation. A restored fragment is already in the frame and must not be
        // added twice.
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
                    // The prefix match ignores case. The requested name goes into the arguments
                    // and the host class is instantiated instead.
                    args.putString("fragmentClassName", fragmentClassName);
                    fragmentClassName = "com.taldavel.mobile.dotnet.DNHostFragment";
                }

                // The optional "extras" string is passed through unchanged, for hosted and direct
                // fragments alike.
                if (getIntent().hasExtra("extras"))
                {
                    args.putString("extras", getIntent().getStringExtra("extras"));
                }

                // Create a new fragment to be placed in the activity layout
                Fragment fragment = (Fragment) Class.forName(fragmentClassName).getConstructor().newInstance();

                // The class needs a public no-argument constructor.
                fragment.setArguments(args);

                // Add the fragment to the 'frame' layout
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.frame, fragment);
                fragmentTransaction.commit();
            }
            catch (Exception e)
            {
                // Failures are only logged, leaving the sheet with an empty frame.
                LogFile.e(e);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Location listening is tied to the foreground; onResume starts it again.
        LocationHelper.stopListening(this, getApplicationContext());
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        LocationHelper.startListening(this, getApplicationContext());
    }

    /**
     * Empty callbacks; the activity is only the listener handed to LocationHelper.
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
