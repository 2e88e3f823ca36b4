/*
 * Lets Android host a managed fragment built on BaseFragment_1. It exposes three exported methods
 * (view model id, screen dismissal and back key) through native calls registered in the static
 * block. The public methods hold no logic of their own, and the managed side decides every result.
 */
package mobile.androidos.views;

public class RecollectFragment extends crc6470c55298520d5b6d.BaseFragment_1 implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Lists the same three exported entries as IdentifyingFragment, each with a name, a JNI
		// signature and the export marker.
		__md_methods = 
			"n_ViewModelId:()Ljava/lang/String;:__export__\n" +
			"n_ScreenDismissed:(Ljava/lang/String;Ljava/lang/String;)V:__export__\n" +
			"n_BackPressed:()Z:__export__\n" +
			"";
		mono.android.Runtime.register ("Mobile.AndroidOS.Views.RecollectFragment, Mobile.Android.App", RecollectFragment.class, __md_methods);
	}


	public RecollectFragment ()
	{
		super ();
		if (getClass () == RecollectFragment.class)
			mono.android.TypeManager.Activate ("Mobile.AndroidOS.Views.RecollectFragment, Mobile.Android.App", "", this, new java.lang.Object[] {  });
	}


	public RecollectFragment (int layoutId)
	{
		super (layoutId);
		// The argument array has a single entry, layoutId, to match the single managed parameter
		// type named in the signature string.
		if (getClass () == RecollectFragment.class)
			mono.android.TypeManager.Activate ("Mobile.AndroidOS.Views.RecollectFragment, Mobile.Android.App", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { layoutId });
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
		// The boolean result comes from the managed method and is returned to the caller
		// unchanged.
		return n_BackPressed ();
	}

	private native boolean n_BackPressed ();

	/**
	 * Entries remain reachable until the clear method empties the list.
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
