/*
 * Lets Android host a managed drawing view as an ordinary View. The static block registers the
 * touch and draw handlers with the Mono runtime. Each constructor then builds the matching managed
 * object. Both overrides pass every touch and draw callback to native methods whose bodies run on
 * the managed side. The reference list keeps Java objects reachable for as long as that managed
 * peer needs them.
 */
package mobile.androidos.views;

public class DrawingCaptureView extends android.view.View implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each line gives a native method name, its JNI signature and the managed handler that
		// binds it. The static block runs before any constructor, so the bindings exist before the
		// first callback.
		__md_methods = 
			"n_onTouchEvent:(Landroid/view/MotionEvent;)Z:GetOnTouchEvent_Landroid_view_MotionEvent_Handler\n" +
			"n_onDraw:(Landroid/graphics/Canvas;)V:GetOnDraw_Landroid_graphics_Canvas_Handler\n" +
			"";
		// The string names the managed type and its assembly. The runtime uses it to find the peer
		// class that supplies the native method bodies.
		mono.android.Runtime.register ("Mobile.AndroidOS.Views.DrawingCaptureView, Mobile.Android.App", DrawingCaptureView.class, __md_methods);
	}


	public DrawingCaptureView (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		// The exact-class check means a subclass instance skips this call, so this constructor
		// never activates this managed type for a derived Java class.
		if (getClass () == DrawingCaptureView.class)
			mono.android.TypeManager.Activate ("Mobile.AndroidOS.Views.DrawingCaptureView, Mobile.Android.App", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}


	public DrawingCaptureView (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == DrawingCaptureView.class)
			mono.android.TypeManager.Activate ("Mobile.AndroidOS.Views.DrawingCaptureView, Mobile.Android.App", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public DrawingCaptureView (android.content.Context context)
	{
		super (context);
		if (getClass () == DrawingCaptureView.class)
			mono.android.TypeManager.Activate ("Mobile.AndroidOS.Views.DrawingCaptureView, Mobile.Android.App", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public boolean onTouchEvent (android.view.MotionEvent event)
	{
		// The boolean from the managed handler goes straight back to Android, so the managed side
		// decides whether the touch event counts as consumed.
		return n_onTouchEvent (event);
	}

	private native boolean n_onTouchEvent (android.view.MotionEvent event);


	public void onDraw (android.graphics.Canvas canvas)
	{
		n_onDraw (canvas);
	}

	private native void n_onDraw (android.graphics.Canvas canvas);

	/**
	 * Created lazily on the first add and never set back to null. Clearing only empties it, and
	 * adding the same object twice keeps two entries.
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
