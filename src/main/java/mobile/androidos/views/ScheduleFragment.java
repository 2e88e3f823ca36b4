/*
 * Lets Android host a managed fragment built on BaseFragment_1. Besides the view model id, screen
 * dismissal and back key exports, it overrides onCreate, onStart, onStop and onDestroy. Android
 * therefore hands each of these lifecycle steps to a managed handler. The Java overrides never
 * call super themselves, so any superclass behaviour for these steps depends on the managed side.
 */
package mobile.androidos.views;

public class ScheduleFragment extends crc6470c55298520d5b6d.BaseFragment_1 implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// The lifecycle entries name handler getters, while the exported entries use the
		// __export__ marker. Both kinds are bound in one register call.
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onStart:()V:GetOnStartHandler\n" +
			"n_onStop:()V:GetOnStopHandler\n" +
			"n_onDestroy:()V:GetOnDestroyHandler\n" +
			"n_ViewModelId:()Ljava/lang/String;:__export__\n" +
			"n_ScreenDismissed:(Ljava/lang/String;Ljava/lang/String;)V:__export__\n" +
			"n_BackPressed:()Z:__export__\n" +
			"";
		mono.android.Runtime.register ("Mobile.AndroidOS.Views.ScheduleFragment, Mobile.Android.App", ScheduleFragment.class, __md_methods);
	}


	public ScheduleFragment ()
	{
		super ();
		if (getClass () == ScheduleFragment.class)
			mono.android.TypeManager.Activate ("Mobile.AndroidOS.Views.ScheduleFragment, Mobile.Android.App", "", this, new java.lang.Object[] {  });
	}


	public ScheduleFragment (int layoutId)
	{
		super (layoutId);
		if (getClass () == ScheduleFragment.class)
			mono.android.TypeManager.Activate ("Mobile.AndroidOS.Views.ScheduleFragment, Mobile.Android.App", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { layoutId });
	}


	public void onCreate (android.os.Bundle savedInstanceState)
	{
		// The saved state bundle, which can be null on a first creation, passes to the managed
		// handler unchanged.
		n_onCreate (savedInstanceState);
	}

	private native void n_onCreate (android.os.Bundle savedInstanceState);


	public void onStart ()
	{
		// Android calls onStart, onStop and onDestroy in its own lifecycle order, and each one
		// here only forwards to the managed side.
		n_onStart ();
	}

	private native void n_onStart ();


	public void onStop ()
	{
		n_onStop ();
	}

	private native void n_onStop ();


	public void onDestroy ()
	{
		n_onDestroy ();
	}

	private native void n_onDestroy ();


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
	 * The list lives as long as the fragment unless the clear method empties it first.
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
