/*
 * Lets Android host a managed RecyclerView.ViewHolder for schedule day rows. Nothing is
 * overridden, so the class only registers with the Mono runtime and activates its managed peer
 * from the single constructor.
 */
package mobile.androidos.views;

public class ScheduleFragment_ScheduleDayViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// The empty method list means registration maps only the managed type name. The + in that
		// name marks a type nested inside ScheduleFragment.
		__md_methods = 
			"";
		mono.android.Runtime.register ("Mobile.AndroidOS.Views.ScheduleFragment+ScheduleDayViewHolder, Mobile.Android.App", ScheduleFragment_ScheduleDayViewHolder.class, __md_methods);
	}


	public ScheduleFragment_ScheduleDayViewHolder (android.view.View itemView)
	{
		super (itemView);
		// The item view goes to both the Java superclass and the managed constructor, so both
		// sides hold the same row view.
		if (getClass () == ScheduleFragment_ScheduleDayViewHolder.class)
			mono.android.TypeManager.Activate ("Mobile.AndroidOS.Views.ScheduleFragment+ScheduleDayViewHolder, Mobile.Android.App", "Android.Views.View, Mono.Android", this, new java.lang.Object[] { itemView });
	}

	/**
	 * Kept so that objects the managed holder attaches stay reachable.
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
