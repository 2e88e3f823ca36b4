/*
 * Lets Android host a managed fragment built on BaseFragment_1. Only three methods are exported:
 * one for the view model id, one for a screen dismissal and one for the back key. Each is
 * forwarded unchanged to a native method registered in the static block, and each constructor
 * activates the managed peer only when this exact class is instantiated.
 */
package mobile.androidos.views;

public class IdentifyingFragment extends crc6470c55298520d5b6d.BaseFragment_1 implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Three entries, one per native method below. If a signature disagrees with its
		// declaration, that method cannot be bound.
		__md_methods = 
			"n_ViewModelId:()Ljava/lang/String;:__export__\n" +
			"n_ScreenDismissed:(Ljava/lang/String;Ljava/lang/String;)V:__export__\n" +
			"n_BackPressed:()Z:__export__\n" +
			"";
		mono.android.Runtime.register ("Mobile.AndroidOS.Views.IdentifyingFragment, Mobile.Android.App", IdentifyingFragment.class, __md_methods);
	}


	public IdentifyingFragment ()
	{
		super ();
		if (getClass () == IdentifyingFragment.class)
			mono.android.TypeManager.Activate ("Mobile.AndroidOS.Views.IdentifyingFragment, Mobile.Android.App", "", this, new java.lang.Object[] {  });
	}


	public IdentifyingFragment (int layoutId)
	{
		super (layoutId);
		if (getClass () == IdentifyingFragment.class)
			mono.android.TypeManager.Activate ("Mobile.AndroidOS.Views.IdentifyingFragment, Mobile.Android.App", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { layoutId });
	}


	public java.lang.String viewModelId ()
	{
		return n_ViewModelId ();
	}

	private native java.lang.String n_ViewModelId ();


	public void screenDismissed (java.lang.String screenId, java.lang.String result)
	{
		n_ScreenDismissed (screenId, result);
	}

	private native void n_ScreenDismissed (java.lang.String screenId, java.lang.String result);


	public boolean backPressed ()
	{
		return n_BackPressed ();
	}

	private native boolean n_BackPressed ();

	/**
	 * Grows with each add and is only emptied by the clear method, so the references stay alive
	 * until then.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
