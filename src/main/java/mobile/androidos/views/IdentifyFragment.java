/*
 * Lets Android host a managed fragment built on BaseFragment_1. The static block registers six
 * exported methods with the Mono runtime. Through them Java callers can get a view model id,
 * report a dismissed screen, handle the back key, read a job clock serial, set the identify
 * message and toggle whether assign is visible. Each public method is a one-line pass-through to
 * its native counterpart, and the managed side supplies the behaviour.
 */
package mobile.androidos.views;

public class IdentifyFragment extends crc6470c55298520d5b6d.BaseFragment_1 implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry pairs a native method with its JNI signature. In the signatures, Z is
		// boolean, V is void and Ljava/lang/String; is String. This list must match the native
		// declarations below for the runtime to bind them.
		__md_methods = 
			"n_ViewModelId:()Ljava/lang/String;:__export__\n" +
			"n_ScreenDismissed:(Ljava/lang/String;Ljava/lang/String;)V:__export__\n" +
			"n_BackPressed:()Z:__export__\n" +
			"n_GetJobClockSerial:()Ljava/lang/String;:__export__\n" +
			"n_SetIdentifyMessage:(Ljava/lang/String;)V:__export__\n" +
			"n_SetIsAssignVisible:(Z)V:__export__\n" +
			"";
		mono.android.Runtime.register ("Mobile.AndroidOS.Views.IdentifyFragment, Mobile.Android.App", IdentifyFragment.class, __md_methods);
	}


	public IdentifyFragment ()
	{
		super ();
		if (getClass () == IdentifyFragment.class)
			mono.android.TypeManager.Activate ("Mobile.AndroidOS.Views.IdentifyFragment, Mobile.Android.App", "", this, new java.lang.Object[] {  });
	}


	public IdentifyFragment (int layoutId)
	{
		super (layoutId);
		if (getClass () == IdentifyFragment.class)
			mono.android.TypeManager.Activate ("Mobile.AndroidOS.Views.IdentifyFragment, Mobile.Android.App", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { layoutId });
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


	public java.lang.String getJobClockSerial ()
	{
		return n_GetJobClockSerial ();
	}

	private native java.lang.String n_GetJobClockSerial ();


	public void setIdentifyMessage (java.lang.String message)
	{
		n_SetIdentifyMessage (message);
	}

	private native void n_SetIdentifyMessage (java.lang.String message);


	public void setIsAssignVisible (boolean visible)
	{
		// The Java boolean maps to the Z in the registered signature, so the flag crosses to the
		// managed side as a boolean.
		n_SetIsAssignVisible (visible);
	}

	private native void n_SetIsAssignVisible (boolean visible);

	/**
	 * Holds strong references to objects the managed peer attaches. It is allocated on first use
	 * and emptied, never released, by the clear method.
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
