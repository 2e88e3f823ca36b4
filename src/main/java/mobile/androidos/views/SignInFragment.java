/*
 * Lets Android host a managed sign-in fragment built on BaseFragment_1. The static block registers
 * four exported methods: view model id, screen dismissal, back key and showing an error. Each
 * public method forwards straight to its native counterpart.
 */
package mobile.androidos.views;

public class SignInFragment extends crc6470c55298520d5b6d.BaseFragment_1 implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// n_ShowError has the signature ()V, meaning no arguments and no result. The managed side
		// therefore decides what error to show without input from Java.
		__md_methods = 
			"n_ViewModelId:()Ljava/lang/String;:__export__\n" +
			"n_ScreenDismissed:(Ljava/lang/String;Ljava/lang/String;)V:__export__\n" +
			"n_BackPressed:()Z:__export__\n" +
			"n_ShowError:()V:__export__\n" +
			"";
		mono.android.Runtime.register ("Mobile.AndroidOS.Views.SignInFragment, Mobile.Android.App", SignInFragment.class, __md_methods);
	}


	public SignInFragment ()
	{
		super ();
		if (getClass () == SignInFragment.class)
			mono.android.TypeManager.Activate ("Mobile.AndroidOS.Views.SignInFragment, Mobile.Android.App", "", this, new java.lang.Object[] {  });
	}


	public SignInFragment (int layoutId)
	{
		super (layoutId);
		if (getClass () == SignInFragment.class)
			mono.android.TypeManager.Activate ("Mobile.AndroidOS.Views.SignInFragment, Mobile.Android.App", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { layoutId });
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


	public void showError ()
	{
		// Returns nothing, so any failure on the managed side is not reported back through this
		// call.
		n_ShowError ();
	}

	private native void n_ShowError ();

	/**
	 * Allocated lazily and emptied by the clear method. A clear before any add does nothing.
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
