/*
 * Wraps the bridge returned by DNBridgeHolder.getBridge() in static calls that read the state of
 * all employees or of one employee, and write one state Bundle or a batch of them. Each call
 * catches any Exception and logs its text through LogFile.e. It then returns null for a read or
 * false for a write, so callers check the return value rather than handle exceptions.
 */
package com.taldavel.mobile.util;

import android.content.Context;
import android.os.Bundle;

import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.dotnet.EmployeeState;

import java.util.ArrayList;
import java.util.List;

public class EmployeeStateHelper {
	public final static String EmployeeStateWorking = "WORKING";
	public final static String EmployeeStateNotWorking = "NOTWORKING";
	public final static String EmptyAttributeValue="-";
	
	public static List<EmployeeState> getEmployeeState(){
		try{
			return DNBridgeHolder.getBridge().pullEmployeesState();
		}
		catch(Exception es){
			LogFile.e(es.toString());
			return null;
		}
	}
	
	public static EmployeeState getEmployeeState(String employeeId){
		try{
			return DNBridgeHolder.getBridge().pullEmployeeState(employeeId);
		}
		catch(Exception es){
			LogFile.e(es.toString());
			return null;
		}
	}
	
	public static boolean putEmployeeState(Bundle b, Context ctx){
		try{
			DNBridgeHolder.getBridge().putEmployeeState(b);
			return true;
		}
		catch(Exception http){
			LogFile.e(http.toString());
			return false;
		}
	}
	
	public static boolean putEmployeeStateBatch(ArrayList<Bundle> bundles, Context ctx){
		// A batch of 26 or more bundles is logged and refused before the bridge is called. A batch
		// of exactly 25 goes through.
		if (bundles.size()>25){
			LogFile.e("EMST:TooManyItemsInPut");
			return false;
		}
		try{
			DNBridgeHolder.getBridge().putEmployeeStateBatch(bundles);
			return true;
		}
		catch(Exception http){
			LogFile.e(http.toString());
			return false;
		}	
	}
}
