package crc6470c55298520d5b6d;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for the .NET host's Java peer of its generic BaseFragment`1 (assembly
 * Mobile.Android.App), the base of the fragments in mobile/androidos/views/. Here it is a plain
 * androidx Fragment: built with a layout id, it inflates that layout in onCreateView (androidx
 * Fragment's own content-layout constructor does this).
 */
public class BaseFragment_1 extends Fragment {

    public BaseFragment_1() {
        super();
    }

    public BaseFragment_1(int layoutId) {
        super(layoutId);
    }
}
