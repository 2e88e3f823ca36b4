/*
 * Keeps one shared, in-memory count of recent SiteHub feed rows for each location GUID.
 * populateSync finds the company GUID, fetching and storing it when absent, queries the feed table
 * for the last day, rebuilds the map and reports success through the callback. items() returns the
 * internal map itself, so holders of it see later rebuilds.
 */
package com.taldavel.mobile.sitehub;

import android.content.Context;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.taldavel.mobile.aws.SiteHubFeedTable;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.synchronization.HttpUtil;
import com.taldavel.mobile.util.RunnableArg;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SiteHubActiveJobsiteDataModel {
	private boolean _isPopulated;
	private HashMap<String, Integer> _items = new HashMap<String, Integer>();
	private Date _updatedDate = null;
	
	private static SiteHubActiveJobsiteDataModel _instance;
	/**
	 * The instance is created on the first call and reused afterwards.
	 */
	public static SiteHubActiveJobsiteDataModel getInstance() {
		if (_instance == null) {
			_instance = new SiteHubActiveJobsiteDataModel();
		}
		return _instance;
	}
	
	private SiteHubActiveJobsiteDataModel() {
		super();
	}
	
	public void clear() {
		_items.clear();
	}
	
	public int count() {
		return _items.size();
	}
	
	public Date getUpdatedDate() {
		return _updatedDate;
	}
	
	public HashMap<String, Integer> items() {
		return _items;
	}
	
	/**
	 * Runs on the calling thread. finished gets false when no company GUID can be obtained or the
	 * query returns null; these exits come before clear(), so the previous map and date stay as
	 * they were.
	 */
	public void populateSync(Context context, RunnableArg finished) {
		String companyGuid = AppSettings.getCloudServiceCompanyGuid(context);
		if (companyGuid == null) {
			companyGuid = HttpUtil.retrieveCompanyGuidWithStoredCredentialsSync(context);
			AppSettings.setCloudServiceCompanyGuid(context, companyGuid);
		}
		if (companyGuid == null) {
			finished.run(false);
			return;
		}
		
		// 86400000 ms is 24 hours, so the query starts one day before now.
		List<Map<String, AttributeValue>> results = SiteHubFeedTable.getSiteHubActiveSites(companyGuid, new Date(System.currentTimeMillis() - 86400000), context);
		if (results == null) {
			finished.run(false);
			return;
		}
		
		DataContext dataContext = new DataContext(context);
		dataContext.open();
		
		clear();
		for(Map<String, AttributeValue> item : results) {
			// The key is the part after the first underscore of CompanyGuid_LocationGuid, so "C_L"
			// gives "L"; each repeated row adds one to that location's count.
			String activeSiteLocationGuid = item.get("CompanyGuid_LocationGuid").getS().split("_")[1];
			if (!_items.containsKey(activeSiteLocationGuid)) {
				_items.put(activeSiteLocationGuid, 1);
			} else {
				int c = _items.get(activeSiteLocationGuid) + 1;
				_items.put(activeSiteLocationGuid, c);
			}
		}
		
		dataContext.close();
		_isPopulated = true;
		_updatedDate = new Date();
		finished.run(true);
	}
}
