/*
 * Exposes the INativeBridge interface and the IGCUserPeer hooks as a Java class whose real work
 * happens in native methods registered with the Mono runtime. A static initializer builds a method
 * table and registers it together with this class before any instance exists. Each public method
 * forwards its arguments unchanged to a private native twin and returns that twin's result, so the
 * class adds no logic or state of its own between calls. The one piece of state is a lazily
 * created reference list that the two monodroid methods fill and empty.
 */
package dravetro;


/**
 * Instances hold no fields other than the reference list, so the result of every bridge call comes
 * from the native implementation bound through the registration table.
 */
public class DotNetNativeBridge
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.taldavel.mobile.dotnet.INativeBridge
{
	/** @hide */
	public static final String __md_methods;
	static {
		// Builds a newline-separated table with one entry per native method, each in the form
		// name:JNI signature:handler:managed type, assembly. For example,
		// "n_friendlyDate:(Ljava/lang/String;)Ljava/lang/String;" pairs the name with a signature
		// taking one String and returning a String, matching the declaration of n_friendlyDate.
		// The trailing empty string means every entry, including the last, ends in a newline.
		// Renaming a native method or changing its parameters without editing its entry leaves
		// that method unbound.
		__md_methods = 
			"n_getBuildType:()Ljava/lang/String;:GetGetBuildTypeHandler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_hasJobClockLE:()Z:GetHasJobClockLEHandler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_hasUnsentSessions:()Z:GetHasUnsentSessionsHandler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_getLibraryVersion:()Ljava/lang/String;:GetGetLibraryVersionHandler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_clockForFragmentSetClockedInStateForOthers:(Landroidx/fragment/app/Fragment;IIII)V:GetClockForFragmentSetClockedInStateForOthers_Landroidx_fragment_app_Fragment_IIIIHandler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_clockForFragmentSetSyncState:(Landroidx/fragment/app/Fragment;Ljava/util/Date;)V:GetClockForFragmentSetSyncState_Landroidx_fragment_app_Fragment_Ljava_util_Date_Handler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_createScreen:(Ljava/lang/String;Landroidx/fragment/app/Fragment;)Landroidx/fragment/app/Fragment;:GetCreateScreen_Ljava_lang_String_Landroidx_fragment_app_Fragment_Handler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_durationSinceTime:(Ljava/lang/String;)Ljava/lang/String;:GetDurationSinceTime_Ljava_lang_String_Handler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_friendlyDate:(Ljava/lang/String;)Ljava/lang/String;:GetFriendlyDate_Ljava_lang_String_Handler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_getUnsentSessionXml:(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:GetGetUnsentSessionXml_Ljava_lang_String_Ljava_lang_String_Ljava_lang_String_Handler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_identityFragmentGetJobClockSerial:(Landroidx/fragment/app/Fragment;)Ljava/lang/String;:GetIdentityFragmentGetJobClockSerial_Landroidx_fragment_app_Fragment_Handler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_identityFragmentSetIdentityMessage:(Landroidx/fragment/app/Fragment;Ljava/lang/String;)V:GetIdentityFragmentSetIdentityMessage_Landroidx_fragment_app_Fragment_Ljava_lang_String_Handler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_identityFragmentSetIsAssignVisible:(Landroidx/fragment/app/Fragment;Z)V:GetIdentityFragmentSetIsAssignVisible_Landroidx_fragment_app_Fragment_ZHandler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_initJobClocksUpdater:()V:GetInitJobClocksUpdaterHandler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_initKeytabSetUpdater:()V:GetInitKeytabSetUpdaterHandler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_invokeViewModelScreenDismissed:(Landroidx/fragment/app/Fragment;Ljava/lang/String;Ljava/lang/String;)V:GetInvokeViewModelScreenDismissed_Landroidx_fragment_app_Fragment_Ljava_lang_String_Ljava_lang_String_Handler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_jobClocksUpdaterAdd:(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V:GetJobClocksUpdaterAdd_Ljava_lang_String_Ljava_lang_String_Ljava_lang_String_Ljava_lang_String_Handler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_jobClocksUpdaterCommit:()V:GetJobClocksUpdaterCommitHandler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_keytabSetUpdaterAdd:(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V:GetKeytabSetUpdaterAdd_Ljava_lang_String_Ljava_lang_String_Ljava_lang_String_Ljava_lang_String_Handler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_keytabSetUpdaterCommit:()V:GetKeytabSetUpdaterCommitHandler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_localize:(Ljava/lang/String;)Ljava/lang/String;:GetLocalize_Ljava_lang_String_Handler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_localize:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:GetLocalize_Ljava_lang_String_Ljava_lang_String_Handler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_localize:(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:GetLocalize_Ljava_lang_String_Ljava_lang_String_Ljava_lang_String_Handler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_mealBreakNotifierHandleUserClockEvent:(Lcom/taldavel/mobile/dotnet/MealBreakNotificationInfo;)V:GetMealBreakNotifierHandleUserClockEvent_Lcom_taldavel_mobile_dotnet_MealBreakNotificationInfo_Handler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_mealBreakNotifierHandleUserLogIn:(Lcom/taldavel/mobile/dotnet/MealBreakNotificationInfo;)V:GetMealBreakNotifierHandleUserLogIn_Lcom_taldavel_mobile_dotnet_MealBreakNotificationInfo_Handler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_mealBreakNotifierHandleUserLogOut:(Lcom/taldavel/mobile/dotnet/MealBreakNotificationInfo;)V:GetMealBreakNotifierHandleUserLogOut_Lcom_taldavel_mobile_dotnet_MealBreakNotificationInfo_Handler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_moveFragmentSetConfirmMessage:(Landroidx/fragment/app/Fragment;Ljava/lang/String;)V:GetMoveFragmentSetConfirmMessage_Landroidx_fragment_app_Fragment_Ljava_lang_String_Handler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_preciseTimeWithDate:(Ljava/lang/String;)Ljava/lang/String;:GetPreciseTimeWithDate_Ljava_lang_String_Handler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_presentBlazorComponent:(Ljava/lang/String;Landroidx/fragment/app/FragmentActivity;)V:GetPresentBlazorComponent_Ljava_lang_String_Landroidx_fragment_app_FragmentActivity_Handler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_pullEmployeeState:(Ljava/lang/String;)Lcom/taldavel/mobile/dotnet/EmployeeState;:GetPullEmployeeState_Ljava_lang_String_Handler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_pullEmployeesState:()Ljava/util/ArrayList;:GetPullEmployeesStateHandler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_pushCreatedCostCode:(Lcom/taldavel/mobile/dotnet/CostCodeDetailsInfo;)V:GetPushCreatedCostCode_Lcom_taldavel_mobile_dotnet_CostCodeDetailsInfo_Handler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_pushCreatedEmployee:(Lcom/taldavel/mobile/dotnet/EmployeeDetailsInfo;)V:GetPushCreatedEmployee_Lcom_taldavel_mobile_dotnet_EmployeeDetailsInfo_Handler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_pushCreatedEquipment:(Lcom/taldavel/mobile/dotnet/EquipmentDetailsInfo;)V:GetPushCreatedEquipment_Lcom_taldavel_mobile_dotnet_EquipmentDetailsInfo_Handler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_pushCreatedLocation:(Lcom/taldavel/mobile/dotnet/LocationDetailsInfo;)V:GetPushCreatedLocation_Lcom_taldavel_mobile_dotnet_LocationDetailsInfo_Handler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_pushTokenServiceHandleUserLogIn:()V:GetPushTokenServiceHandleUserLogInHandler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_pushTokenServiceHandleUserLogOut:()V:GetPushTokenServiceHandleUserLogOutHandler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_putEmployeeState:(Landroid/os/Bundle;)V:GetPutEmployeeState_Landroid_os_Bundle_Handler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_putEmployeeStateBatch:(Ljava/util/ArrayList;)V:GetPutEmployeeStateBatch_Ljava_util_ArrayList_Handler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_putSiteHub:(Landroid/os/Bundle;)V:GetPutSiteHub_Landroid_os_Bundle_Handler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_putSiteHubBatch:(Ljava/util/ArrayList;)V:GetPutSiteHubBatch_Ljava_util_ArrayList_Handler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_recreateLocalization:()V:GetRecreateLocalizationHandler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_removeSyncedSessions:()V:GetRemoveSyncedSessionsHandler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_sendTraces:()V:GetSendTracesHandler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_setDebugLevel:(Z)V:GetSetDebugLevel_ZHandler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_setSessionsSent:()V:GetSetSessionsSentHandler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_signInFragmentShowError:(Landroidx/fragment/app/Fragment;)V:GetSignInFragmentShowError_Landroidx_fragment_app_Fragment_Handler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_siteHubNearbyFragmentSetPlace:(Landroidx/fragment/app/Fragment;Ljava/lang/String;DD)V:GetSiteHubNearbyFragmentSetPlace_Landroidx_fragment_app_Fragment_Ljava_lang_String_DDHandler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_timeClockFragmentSetClockedInState:(Landroidx/fragment/app/Fragment;Ljava/lang/String;Ljava/util/Date;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V:GetTimeClockFragmentSetClockedInState_Landroidx_fragment_app_Fragment_Ljava_lang_String_Ljava_util_Date_Ljava_lang_String_Ljava_lang_String_Ljava_lang_String_Handler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_timeClockFragmentSetClockedInStateForOthers:(Landroidx/fragment/app/Fragment;III)V:GetTimeClockFragmentSetClockedInStateForOthers_Landroidx_fragment_app_Fragment_IIIHandler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_timeClockFragmentSetMealBreakInfo:(Landroidx/fragment/app/Fragment;Lcom/taldavel/mobile/dotnet/MealBreakInfo;)V:GetTimeClockFragmentSetMealBreakInfo_Landroidx_fragment_app_Fragment_Lcom_taldavel_mobile_dotnet_MealBreakInfo_Handler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_timeClockFragmentSetSyncState:(Landroidx/fragment/app/Fragment;ZLjava/util/Date;)V:GetTimeClockFragmentSetSyncState_Landroidx_fragment_app_Fragment_ZLjava_util_Date_Handler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_trackEvent:(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V:GetTrackEvent_Ljava_lang_String_Ljava_lang_String_Ljava_lang_String_Handler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_updateCompanyName:()V:GetUpdateCompanyNameHandler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_viewModelBackPressed:(Landroidx/fragment/app/Fragment;)V:GetViewModelBackPressed_Landroidx_fragment_app_Fragment_Handler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"n_viewModelGetId:(Landroidx/fragment/app/Fragment;)Ljava/lang/String;:GetViewModelGetId_Landroidx_fragment_app_Fragment_Handler:Com.Taldavel.Mobile.Dotnet.INativeBridgeInvoker, Mobile.Android.Native\n" +
			"";
		// Registers the table under the managed type name and assembly given in the first
		// argument, binding the native declarations below. Because this runs in the static
		// initializer, it completes once per class load and before any constructor or bridge
		// method can run. If registration does not bind a method, Java throws UnsatisfiedLinkError
		// when that native method is first called.
		mono.android.Runtime.register ("Mobile.AndroidOS.App.DotNetNativeBridge, Mobile.Android.App", DotNetNativeBridge.class, __md_methods);
	}
	
	
	/**
	 * The constructor takes no arguments, so activation passes an empty signature string and an
	 * empty argument array.
	 */
	public DotNetNativeBridge ()
	{
		super ();
		// The exact-class test means only instances of this class itself trigger activation here.
		// An instance of a subclass has a different getClass() result and skips this call.
		if (this.getClass () == DotNetNativeBridge.class)
			mono.android.TypeManager.Activate ("Mobile.AndroidOS.App.DotNetNativeBridge, Mobile.Android.App", "", this, new java.lang.Object[] {  });
	}


	/**
	 * The string comes directly from the native side without any caching, so two calls can return
	 * different values if the native implementation changes its answer.
	 */
	public java.lang.String getBuildType ()
	{
		return n_getBuildType ();
	}

	/**
	 * Registered under the signature ()Ljava/lang/String; which means no parameters and a String
	 * result.
	 */
	private native java.lang.String n_getBuildType ();


	/**
	 * Returns the primitive boolean from the native call unchanged; the JNI signature ()Z fixes
	 * the return type as boolean.
	 */
	public boolean hasJobClockLE ()
	{
		return n_hasJobClockLE ();
	}

	private native boolean n_hasJobClockLE ();


	/**
	 * Each call goes to the native side again, because no unsent-session count or flag is kept in
	 * this class.
	 */
	public boolean hasUnsentSessions ()
	{
		return n_hasUnsentSessions ();
	}

	private native boolean n_hasUnsentSessions ();


	/**
	 * Like getBuildType, this passes no arguments and returns the String that the native method
	 * produces.
	 */
	public java.lang.String getLibraryVersion ()
	{
		return n_getLibraryVersion ();
	}

	private native java.lang.String n_getLibraryVersion ();


	/**
	 * Forwards the fragment and four ints in their original order. The table entry's signature
	 * (Landroidx/fragment/app/Fragment;IIII)V must keep exactly these five parameter types, so
	 * adding or reordering an int means editing both the declaration and the entry.
	 */
	public void clockForFragmentSetClockedInStateForOthers (androidx.fragment.app.Fragment p0, int p1, int p2, int p3, int p4)
	{
		n_clockForFragmentSetClockedInStateForOthers (p0, p1, p2, p3, p4);
	}

	/**
	 * The four-int form is the one distinguished from timeClockFragmentSetClockedInStateForOthers,
	 * which has three ints and is registered under its own entry.
	 */
	private native void n_clockForFragmentSetClockedInStateForOthers (androidx.fragment.app.Fragment p0, int p1, int p2, int p3, int p4);


	/**
	 * The Date is passed by reference and is not copied here, so a caller that mutates it after
	 * the call shares that object with the native side.
	 */
	public void clockForFragmentSetSyncState (androidx.fragment.app.Fragment p0, java.util.Date p1)
	{
		n_clockForFragmentSetSyncState (p0, p1);
	}

	private native void n_clockForFragmentSetSyncState (androidx.fragment.app.Fragment p0, java.util.Date p1);


	/**
	 * Returns whatever Fragment the native method produces. This method adds no null check, so a
	 * null result from the native side reaches the caller unchanged.
	 */
	public androidx.fragment.app.Fragment createScreen (java.lang.String p0, androidx.fragment.app.Fragment p1)
	{
		return n_createScreen (p0, p1);
	}

	private native androidx.fragment.app.Fragment n_createScreen (java.lang.String p0, androidx.fragment.app.Fragment p1);


	/**
	 * The input and output are plain Strings with no parsing or validation on the Java side; any
	 * format rules belong to the native implementation.
	 */
	public java.lang.String durationSinceTime (java.lang.String p0)
	{
		return n_durationSinceTime (p0);
	}

	private native java.lang.String n_durationSinceTime (java.lang.String p0);


	/**
	 * Follows the same one-String-in, one-String-out pattern as durationSinceTime and
	 * preciseTimeWithDate, each bound through its own table entry.
	 */
	public java.lang.String friendlyDate (java.lang.String p0)
	{
		return n_friendlyDate (p0);
	}

	private native java.lang.String n_friendlyDate (java.lang.String p0);


	/**
	 * All three String arguments are forwarded in order. Since they share a type, swapping two at
	 * a call site still compiles and still matches the signature, so only position distinguishes
	 * them.
	 */
	public java.lang.String getUnsentSessionXml (java.lang.String p0, java.lang.String p1, java.lang.String p2)
	{
		return n_getUnsentSessionXml (p0, p1, p2);
	}

	private native java.lang.String n_getUnsentSessionXml (java.lang.String p0, java.lang.String p1, java.lang.String p2);


	/**
	 * Takes only the fragment and returns a String produced by the native side; no value is stored
	 * on the fragment or in this class.
	 */
	public java.lang.String identityFragmentGetJobClockSerial (androidx.fragment.app.Fragment p0)
	{
		return n_identityFragmentGetJobClockSerial (p0);
	}

	private native java.lang.String n_identityFragmentGetJobClockSerial (androidx.fragment.app.Fragment p0);


	/**
	 * The fragment and message are forwarded as given; this method does not itself touch the
	 * fragment's views.
	 */
	public void identityFragmentSetIdentityMessage (androidx.fragment.app.Fragment p0, java.lang.String p1)
	{
		n_identityFragmentSetIdentityMessage (p0, p1);
	}

	private native void n_identityFragmentSetIdentityMessage (androidx.fragment.app.Fragment p0, java.lang.String p1);


	/**
	 * The boolean is passed as the JNI type Z, matching the entry's signature
	 * (Landroidx/fragment/app/Fragment;Z)V.
	 */
	public void identityFragmentSetIsAssignVisible (androidx.fragment.app.Fragment p0, boolean p1)
	{
		n_identityFragmentSetIsAssignVisible (p0, p1);
	}

	private native void n_identityFragmentSetIsAssignVisible (androidx.fragment.app.Fragment p0, boolean p1);


	/**
	 * This class keeps no state for the updater, so nothing on the Java side prevents calling
	 * jobClocksUpdaterAdd or jobClocksUpdaterCommit without this call first; any ordering rule is
	 * enforced, if at all, by the native side.
	 */
	public void initJobClocksUpdater ()
	{
		n_initJobClocksUpdater ();
	}

	private native void n_initJobClocksUpdater ();


	/**
	 * Parallels initJobClocksUpdater for the keytab set updater, with the same absence of
	 * Java-side ordering checks.
	 */
	public void initKeytabSetUpdater ()
	{
		n_initKeytabSetUpdater ();
	}

	private native void n_initKeytabSetUpdater ();


	/**
	 * Forwards the fragment and two Strings. The signature's two Ljava/lang/String; entries are
	 * positional, so callers must keep the argument order.
	 */
	public void invokeViewModelScreenDismissed (androidx.fragment.app.Fragment p0, java.lang.String p1, java.lang.String p2)
	{
		n_invokeViewModelScreenDismissed (p0, p1, p2);
	}

	private native void n_invokeViewModelScreenDismissed (androidx.fragment.app.Fragment p0, java.lang.String p1, java.lang.String p2);


	/**
	 * Takes four Strings that are forwarded unchanged. Repeated calls are independent from the
	 * Java side, because nothing here collects the added values before commit.
	 */
	public void jobClocksUpdaterAdd (java.lang.String p0, java.lang.String p1, java.lang.String p2, java.lang.String p3)
	{
		n_jobClocksUpdaterAdd (p0, p1, p2, p3);
	}

	private native void n_jobClocksUpdaterAdd (java.lang.String p0, java.lang.String p1, java.lang.String p2, java.lang.String p3);


	/**
	 * No argument is passed, so whatever commit applies must already be held by the native side
	 * from earlier add calls.
	 */
	public void jobClocksUpdaterCommit ()
	{
		n_jobClocksUpdaterCommit ();
	}

	private native void n_jobClocksUpdaterCommit ();


	/**
	 * Has the same four-String shape as jobClocksUpdaterAdd but is bound to a separate native
	 * method and handler, so the two updaters do not share calls.
	 */
	public void keytabSetUpdaterAdd (java.lang.String p0, java.lang.String p1, java.lang.String p2, java.lang.String p3)
	{
		n_keytabSetUpdaterAdd (p0, p1, p2, p3);
	}

	private native void n_keytabSetUpdaterAdd (java.lang.String p0, java.lang.String p1, java.lang.String p2, java.lang.String p3);


	/**
	 * Like jobClocksUpdaterCommit, this carries no data and relies on state kept by the native
	 * side.
	 */
	public void keytabSetUpdaterCommit ()
	{
		n_keytabSetUpdaterCommit ();
	}

	private native void n_keytabSetUpdaterCommit ();


	/**
	 * This one-argument localize is one of three Java overloads. Each overload is registered
	 * separately, and the native side tells them apart only by JNI signature.
	 */
	public java.lang.String localize (java.lang.String p0)
	{
		return n_localize (p0);
	}

	/**
	 * All three n_localize declarations share a name, so each table entry must carry the matching
	 * signature: one, two or three String parameters returning a String.
	 */
	private native java.lang.String n_localize (java.lang.String p0);


	/**
	 * Forwards two Strings to the two-parameter native overload with the signature
	 * (Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;.
	 */
	public java.lang.String localize (java.lang.String p0, java.lang.String p1)
	{
		return n_localize (p0, p1);
	}

	private native java.lang.String n_localize (java.lang.String p0, java.lang.String p1);


	/**
	 * Forwards three Strings to the three-parameter native overload. Java overload resolution
	 * picks this method by argument count before any native dispatch happens.
	 */
	public java.lang.String localize (java.lang.String p0, java.lang.String p1, java.lang.String p2)
	{
		return n_localize (p0, p1, p2);
	}

	private native java.lang.String n_localize (java.lang.String p0, java.lang.String p1, java.lang.String p2);


	/**
	 * The info object is passed by reference; three meal-break notifier methods take the same
	 * parameter type but are bound to distinct native methods.
	 */
	public void mealBreakNotifierHandleUserClockEvent (com.taldavel.mobile.dotnet.MealBreakNotificationInfo p0)
	{
		n_mealBreakNotifierHandleUserClockEvent (p0);
	}

	private native void n_mealBreakNotifierHandleUserClockEvent (com.taldavel.mobile.dotnet.MealBreakNotificationInfo p0);


	public void mealBreakNotifierHandleUserLogIn (com.taldavel.mobile.dotnet.MealBreakNotificationInfo p0)
	{
		n_mealBreakNotifierHandleUserLogIn (p0);
	}

	private native void n_mealBreakNotifierHandleUserLogIn (com.taldavel.mobile.dotnet.MealBreakNotificationInfo p0);


	public void mealBreakNotifierHandleUserLogOut (com.taldavel.mobile.dotnet.MealBreakNotificationInfo p0)
	{
		n_mealBreakNotifierHandleUserLogOut (p0);
	}

	private native void n_mealBreakNotifierHandleUserLogOut (com.taldavel.mobile.dotnet.MealBreakNotificationInfo p0);


	/**
	 * The fragment and String are forwarded unchanged to the native method registered for this
	 * name.
	 */
	public void moveFragmentSetConfirmMessage (androidx.fragment.app.Fragment p0, java.lang.String p1)
	{
		n_moveFragmentSetConfirmMessage (p0, p1);
	}

	private native void n_moveFragmentSetConfirmMessage (androidx.fragment.app.Fragment p0, java.lang.String p1);


	/**
	 * Returns a String produced by the native side from the single String argument; nothing is
	 * formatted in Java.
	 */
	public java.lang.String preciseTimeWithDate (java.lang.String p0)
	{
		return n_preciseTimeWithDate (p0);
	}

	private native java.lang.String n_preciseTimeWithDate (java.lang.String p0);


	/**
	 * Unlike the fragment methods, this takes a FragmentActivity. Its entry's signature uses
	 * Landroidx/fragment/app/FragmentActivity; so passing a plain Fragment type would not match.
	 */
	public void presentBlazorComponent (java.lang.String p0, androidx.fragment.app.FragmentActivity p1)
	{
		n_presentBlazorComponent (p0, p1);
	}

	private native void n_presentBlazorComponent (java.lang.String p0, androidx.fragment.app.FragmentActivity p1);


	/**
	 * Returns the native side's EmployeeState for the given String with no caching, so each call
	 * queries the native side again.
	 */
	public com.taldavel.mobile.dotnet.EmployeeState pullEmployeeState (java.lang.String p0)
	{
		return n_pullEmployeeState (p0);
	}

	private native com.taldavel.mobile.dotnet.EmployeeState n_pullEmployeeState (java.lang.String p0);


	/**
	 * The list is a raw ArrayList, so its element type is not checked by the compiler and callers
	 * must cast each element themselves.
	 */
	public java.util.ArrayList pullEmployeesState ()
	{
		return n_pullEmployeesState ();
	}

	private native java.util.ArrayList n_pullEmployeesState ();


	/**
	 * Passes the details object by reference. This and the other three pushCreated methods differ
	 * only in parameter type and bound native method.
	 */
	public void pushCreatedCostCode (com.taldavel.mobile.dotnet.CostCodeDetailsInfo p0)
	{
		n_pushCreatedCostCode (p0);
	}

	private native void n_pushCreatedCostCode (com.taldavel.mobile.dotnet.CostCodeDetailsInfo p0);


	public void pushCreatedEmployee (com.taldavel.mobile.dotnet.EmployeeDetailsInfo p0)
	{
		n_pushCreatedEmployee (p0);
	}

	private native void n_pushCreatedEmployee (com.taldavel.mobile.dotnet.EmployeeDetailsInfo p0);


	public void pushCreatedEquipment (com.taldavel.mobile.dotnet.EquipmentDetailsInfo p0)
	{
		n_pushCreatedEquipment (p0);
	}

	private native void n_pushCreatedEquipment (com.taldavel.mobile.dotnet.EquipmentDetailsInfo p0);


	public void pushCreatedLocation (com.taldavel.mobile.dotnet.LocationDetailsInfo p0)
	{
		n_pushCreatedLocation (p0);
	}

	private native void n_pushCreatedLocation (com.taldavel.mobile.dotnet.LocationDetailsInfo p0);


	/**
	 * Passes no arguments, so the native side works only from state it already holds. The paired
	 * log-out method is likewise argument-free.
	 */
	public void pushTokenServiceHandleUserLogIn ()
	{
		n_pushTokenServiceHandleUserLogIn ();
	}

	private native void n_pushTokenServiceHandleUserLogIn ();


	public void pushTokenServiceHandleUserLogOut ()
	{
		n_pushTokenServiceHandleUserLogOut ();
	}

	private native void n_pushTokenServiceHandleUserLogOut ();


	/**
	 * The Bundle is forwarded by reference without copying, so changes a caller makes to it
	 * afterwards are visible to anything the native side keeps.
	 */
	public void putEmployeeState (android.os.Bundle p0)
	{
		n_putEmployeeState (p0);
	}

	private native void n_putEmployeeState (android.os.Bundle p0);


	/**
	 * Takes a raw ArrayList, so the element types are not checked here. The single-item variant
	 * takes a Bundle, but this signature does not require the list to contain Bundles.
	 */
	public void putEmployeeStateBatch (java.util.ArrayList p0)
	{
		n_putEmployeeStateBatch (p0);
	}

	private native void n_putEmployeeStateBatch (java.util.ArrayList p0);


	/**
	 * Mirrors putEmployeeState, with a Bundle forwarded unchanged to its own native method.
	 */
	public void putSiteHub (android.os.Bundle p0)
	{
		n_putSiteHub (p0);
	}

	private native void n_putSiteHub (android.os.Bundle p0);


	/**
	 * Mirrors putEmployeeStateBatch, with a raw ArrayList forwarded unchanged and no element type
	 * checks in Java.
	 */
	public void putSiteHubBatch (java.util.ArrayList p0)
	{
		n_putSiteHubBatch (p0);
	}

	private native void n_putSiteHubBatch (java.util.ArrayList p0);


	/**
	 * Has no arguments or result; any effect is entirely on the native side.
	 */
	public void recreateLocalization ()
	{
		n_recreateLocalization ();
	}

	private native void n_recreateLocalization ();


	/**
	 * Java keeps no session data, so the effect of this call can be seen only through later native
	 * calls such as hasUnsentSessions.
	 */
	public void removeSyncedSessions ()
	{
		n_removeSyncedSessions ();
	}

	private native void n_removeSyncedSessions ();


	/**
	 * Passes no data; whatever is sent is collected by the native side.
	 */
	public void sendTraces ()
	{
		n_sendTraces ();
	}

	private native void n_sendTraces ();


	/**
	 * The single boolean is forwarded as JNI type Z; no level value beyond true or false can be
	 * expressed through this method.
	 */
	public void setDebugLevel (boolean p0)
	{
		n_setDebugLevel (p0);
	}

	private native void n_setDebugLevel (boolean p0);


	/**
	 * Takes no arguments, so which sessions are marked is decided entirely by the native side.
	 */
	public void setSessionsSent ()
	{
		n_setSessionsSent ();
	}

	private native void n_setSessionsSent ();


	/**
	 * Only the fragment is passed; the error content comes from the native side.
	 */
	public void signInFragmentShowError (androidx.fragment.app.Fragment p0)
	{
		n_signInFragmentShowError (p0);
	}

	private native void n_signInFragmentShowError (androidx.fragment.app.Fragment p0);


	/**
	 * Forwards a fragment, a String and two doubles. The signature ends in DD, so the two doubles
	 * are positional and swapping them still compiles.
	 */
	public void siteHubNearbyFragmentSetPlace (androidx.fragment.app.Fragment p0, java.lang.String p1, double p2, double p3)
	{
		n_siteHubNearbyFragmentSetPlace (p0, p1, p2, p3);
	}

	private native void n_siteHubNearbyFragmentSetPlace (androidx.fragment.app.Fragment p0, java.lang.String p1, double p2, double p3);


	/**
	 * Carries the longest signature in the table, with a fragment, a String, a Date and three more
	 * Strings. The Date sits between Strings, so argument position is the only guard against
	 * mix-ups.
	 */
	public void timeClockFragmentSetClockedInState (androidx.fragment.app.Fragment p0, java.lang.String p1, java.util.Date p2, java.lang.String p3, java.lang.String p4, java.lang.String p5)
	{
		n_timeClockFragmentSetClockedInState (p0, p1, p2, p3, p4, p5);
	}

	private native void n_timeClockFragmentSetClockedInState (androidx.fragment.app.Fragment p0, java.lang.String p1, java.util.Date p2, java.lang.String p3, java.lang.String p4, java.lang.String p5);


	/**
	 * Takes three ints, unlike the four-int clockFor variant, and the two are bound to different
	 * native methods.
	 */
	public void timeClockFragmentSetClockedInStateForOthers (androidx.fragment.app.Fragment p0, int p1, int p2, int p3)
	{
		n_timeClockFragmentSetClockedInStateForOthers (p0, p1, p2, p3);
	}

	private native void n_timeClockFragmentSetClockedInStateForOthers (androidx.fragment.app.Fragment p0, int p1, int p2, int p3);


	/**
	 * The info object is forwarded by reference to its own native method.
	 */
	public void timeClockFragmentSetMealBreakInfo (androidx.fragment.app.Fragment p0, com.taldavel.mobile.dotnet.MealBreakInfo p1)
	{
		n_timeClockFragmentSetMealBreakInfo (p0, p1);
	}

	private native void n_timeClockFragmentSetMealBreakInfo (androidx.fragment.app.Fragment p0, com.taldavel.mobile.dotnet.MealBreakInfo p1);


	/**
	 * Passes a boolean and a Date in the order fixed by the signature ZLjava/util/Date;. The Date
	 * is not copied.
	 */
	public void timeClockFragmentSetSyncState (androidx.fragment.app.Fragment p0, boolean p1, java.util.Date p2)
	{
		n_timeClockFragmentSetSyncState (p0, p1, p2);
	}

	private native void n_timeClockFragmentSetSyncState (androidx.fragment.app.Fragment p0, boolean p1, java.util.Date p2);


	/**
	 * All three Strings are forwarded positionally to the native method; Java adds no validation
	 * and does not drop empty values.
	 */
	public void trackEvent (java.lang.String p0, java.lang.String p1, java.lang.String p2)
	{
		n_trackEvent (p0, p1, p2);
	}

	private native void n_trackEvent (java.lang.String p0, java.lang.String p1, java.lang.String p2);


	/**
	 * Has no arguments; any name value is obtained on the native side.
	 */
	public void updateCompanyName ()
	{
		n_updateCompanyName ();
	}

	private native void n_updateCompanyName ();


	/**
	 * Forwards the fragment only and returns nothing, so the caller gets no indication of whether
	 * the native side handled the press.
	 */
	public void viewModelBackPressed (androidx.fragment.app.Fragment p0)
	{
		n_viewModelBackPressed (p0);
	}

	private native void n_viewModelBackPressed (androidx.fragment.app.Fragment p0);


	/**
	 * Returns the native side's String for the fragment; null handling is left to the native
	 * implementation.
	 */
	public java.lang.String viewModelGetId (androidx.fragment.app.Fragment p0)
	{
		return n_viewModelGetId (p0);
	}

	private native java.lang.String n_viewModelGetId (androidx.fragment.app.Fragment p0);

	/**
	 * Holds strong references to objects handed in through monodroidAddReference, keeping them
	 * reachable for as long as this instance is reachable. It stays null until the first add.
	 */
	private java.util.ArrayList refList;
	/**
	 * Creates the list on first use and then appends. The same object can be added twice and then
	 * appears twice, and adding null stores a null entry.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Lazy creation means instances that never receive a reference never allocate a list.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Drops every held reference but keeps the list allocated for later adds. Calling this before
	 * any add does nothing, because the list is still null.
	 */
	public void monodroidClearReferences ()
	{
		// The null check is needed because the list exists only after the first
		// monodroidAddReference call.
		if (refList != null)
			refList.clear ();
	}
}
