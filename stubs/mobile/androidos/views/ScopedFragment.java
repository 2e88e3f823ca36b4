package mobile.androidos.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for the .NET host's mobile.androidos.views.ScopedFragment (assembly
 * Mobile.Android.App), which ContentPagerAdapter loads by name to host a component path such as
 * "/timeclock". The real one renders that component; this one is a plain fragment that shows the
 * path from its "componentName" argument in a TextView tagged TAG_COMPONENT.
 */
public class ScopedFragment extends Fragment {

    public static final String TAG_COMPONENT = "scopedComponent";

    public ScopedFragment() {
        super();
    }

    /**
     * The path given in the "componentName" argument, or null when there is none.
     */
    public String getComponentName() {
        Bundle args = getArguments();
        return args == null ? null : args.getString("componentName");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView textView = new TextView(inflater.getContext());
        textView.setTag(TAG_COMPONENT);
        textView.setText(getComponentName());
        return textView;
    }
}
