/*
 * Lets Android host a managed fragment built on BaseFragment_1. The static block registers four
 * exported methods with the Mono runtime: the view model id, a screen dismissal, the back key and
 * setting a confirm message. Each public method simply forwards to its native counterpart. The
 * constructors mirror the two superclass constructors and activate the managed peer only for this
 * exact class.
 */
package mobile.androidos.views;

public class MoveFragment extends crc6470c55298520d5b6d.BaseFragment_1 implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// The fourth entry, n_SetConfirmMessage, takes a String and returns void, which matches
		// the setConfirmMessage pass-through below.
		__md_methods = 
			"n_ViewModelId:()Ljava/lang/String;:__export__\n" +
			"n_ScreenDismissed:(Ljava/lang/String;Ljava/lang/String;)V:__export__\n" +
			"n_BackPressed:()Z:__export__\n" +
			"n_SetConfirmMessage:(Ljava/lang/String;)V:__export__\n" +
			"";
		mono.android.Runtime.register ("Mobile.AndroidOS.Views.MoveFragment, Mobile.Android.App", MoveFragment.class, __md_methods);
	}


	public MoveFragment ()
	{
		super ();
		if (getClass () == MoveFragment.class)
			mono.android.TypeManager.Activate ("Mobile.AndroidOS.Views.MoveFragment, Mobile.Android.App", "", this, new java.lang.Object[] {  });
	}


	public MoveFragment (int layoutId)
	{
		super (layoutId);
		if (getClass () == MoveFragment.class)
			mono.android.TypeManager.Activate ("Mobile.AndroidOS.Views.MoveFragment, Mobile.Android.App", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { layoutId });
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


	public void setConfirmMessage (java.lang.String message)
	{
		// The message passes to the managed side unchanged, null included, and this method adds no
		// check of its own.
		n_SetConfirmMessage (message);
	}

	private native void n_SetConfirmMessage (java.lang.String message);

	/**
	 * Created only when something is first added. The clear method tolerates a list that was never
	 * created.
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
