/*
 * Orders jobsite list rows by the event count stored at index 4, highest count first.
 */
package com.taldavel.mobile.sitehub;

import java.util.ArrayList;
import java.util.Comparator;

public class SiteHubJobsiteListItemComparator implements Comparator<ArrayList<Object>>
{
	@Override
	public int compare(ArrayList<Object> lhs, ArrayList<Object> rhs)
	{
		int lhsEventCount = (int) lhs.get(4);
		int rhsEventCount = (int) rhs.get(4);
		
		return rhsEventCount - lhsEventCount;
	}
}
