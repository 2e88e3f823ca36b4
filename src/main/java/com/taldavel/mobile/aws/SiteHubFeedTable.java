package com.taldavel.mobile.aws;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.PutRequest;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class SiteHubFeedTable {

    // event type definitions
    public static final int EventSingleClockEventVersion = 0;
    public static final int EventJobClockCollect = 0;
    public static final int EventFieldNoteCreate = 0;
    public static final int EventExpenseCreate = 0;

    public static final int EventCrewClockEventVersion = 0;

    // table definitions
    public static final String SiteHubFeedTableName = "MobileSiteHubFeed";
    public static final String EmptyAttributeValue = "-";

    static public List<Map<String, AttributeValue>> getSiteHubActiveSites(String abbrCompanyGuid, Date startDate, Context ctx) {

        // throw out requests that do not include a company guid
        if (abbrCompanyGuid == null)
            return null;

        // query the feed table for this company from the start date until now
        // to do this, clearly configure a criteria that models the key schema
        Map<String, Condition> keyConditions = new HashMap<>();
        keyConditions.put("CompanyGuid", new Condition().withComparisonOperator(ComparisonOperator.EQ.toString())
                .withAttributeValueList(new AttributeValue().withS(abbrCompanyGuid.toUpperCase())));

        // get all of the events between the start date and now
        keyConditions.put("EventDateTime", new Condition().withComparisonOperator(ComparisonOperator.BETWEEN)
                .withAttributeValueList(new AttributeValue().withS(Misc.formatDateForXml(startDate)), new AttributeValue().withS(Misc.formatDateForXml(new Date()))));

        // configure request
        QueryRequest req = new QueryRequest().withTableName(SiteHubFeedTableName)
                .withKeyConditions(keyConditions)
                .withConsistentRead(false)
                .withScanIndexForward(false)
                .withIndexName("CompanyGuid-EventDateTime-index");

        try {
            List<Map<String, AttributeValue>> items = AmazonClient.getInstance().queryAllPages(ctx, req);
            LogFile.i("SHFT:GetSiteHubActiveSites:" + items.size());
            return items;
        } catch (Exception e) {
            LogFile.e(e.toString());
            return null;
        }
    }

    // returns a list of all event log items, between an arbitrary period of time, for some site
    public static List<Map<String, AttributeValue>> getSiteHubFeed(String abbrCompanyGuid, String mainLocGuid, Date startDate, Date endDate, Context ctx) {
        LogFile.i("SHFT:GetFeed:" + Misc.formatDateForXml(startDate) + "," + Misc.formatDateForXml(endDate));

        // throw out requests that do not include a company guid
        if (abbrCompanyGuid == null)
            return null;

        // query the feed table for this company and location in the given period
        // to do this, clearly configure a criteria that models the key schema
        Map<String, Condition> keyConditions = new HashMap<>();
        keyConditions.put("CompanyGuid_LocationGuid",
                new Condition().withComparisonOperator(ComparisonOperator.EQ.toString())
                .withAttributeValueList(
                        new AttributeValue().withS(abbrCompanyGuid.toUpperCase() + "_" + mainLocGuid.toUpperCase())
                )
        );
        keyConditions.put("EventDateTime", new Condition().withComparisonOperator(ComparisonOperator.BETWEEN)
                .withAttributeValueList(new AttributeValue().withS(Misc.formatDateForXml(startDate)), new AttributeValue().withS(Misc.formatDateForXml(endDate))));

        // configure request
        QueryRequest req = new QueryRequest().withTableName(SiteHubFeedTableName)
                .withKeyConditions(keyConditions)
                .withConsistentRead(false)
                .withScanIndexForward(false);

        try {
            List<Map<String, AttributeValue>> items = AmazonClient.getInstance().queryAllPages(ctx, req);
            LogFile.i("SHFT:GetFeed:" + items.size());
            return items;
        } catch (Exception e) {
            LogFile.e(e.toString());
            return null;
        }
    }

    // writes a single item to the feed table using putitem
    public static boolean putSiteHub(Bundle b, Context ctx) {
        AmazonDynamoDBClient ddb = AmazonClient.getInstance().ddb(ctx);
        try {
            // compose the request map
            Map<String, AttributeValue> item = new HashMap<>();

            // put the single item into an array to send through the randomizer
            ArrayList<Bundle> list = new ArrayList<>();
            list.add(b);

            // randomize the event time of the item
            randomizeTimes(list);

            // write the item to dynamo using putitem
            for (String key : b.keySet())
                item.put(key, new AttributeValue().withS(b.getString(key)));
            ddb.putItem(new PutItemRequest(SiteHubFeedTableName, item));

            return true;
        } catch (Exception e) {
            LogFile.e(e.toString());
            return false;
        }
    }

    // publicly exposed batch writing function
    // contains no control algorithm, simply writes the data passed to it
    // call putSiteHub() if you are only writing a single group of data
    public static boolean putSiteHubBatch(ArrayList<Bundle> b, Context ctx) {
        // ensure that there are only 25 put requests or less, since that is the maximum number which can be passed in a single batch write request
        if (b.size() > 25) {
            LogFile.e("SHFT:TooManyItemsInBatchPut");
            return false;
        }

        try {
            // randomize the items in the array and their event times
            randomizeTimes(b);

            // ensure that there are no duplicate values
            // first compile a list of all duplicates
            ArrayList<Bundle> dupes = new ArrayList<>();
            for (int i = 0; i < b.size(); i++) {
                for (int n = 0; n < b.size(); n++) {
                    // if ith and nth elements aren't the same element, and are at the same location and at the same time, add the ith element to the dupes list
                    if ((i != n) && ((b.get(i).get("CompanyGuid_LocationGuid").equals(b.get(n).get("CompanyGuid_LocationGuid"))) && (b.get(i).get("EventDateTime").equals(b.get(n).get("EventDateTime")))))
                        if (!dupes.contains(b.get(i)) && !dupes.contains(b.get(n)))
                            dupes.add(b.get(i));
                }
            }

            // now iterate through the list and remove all duplicates from the original array list
            for (Bundle dupe : dupes) {
                LogFile.i("SHFT:RemovingDuplicate:" + dupe.toString());
                b.remove(dupe);
            }

            // create a list of requests
            ArrayList<WriteRequest> requests = new ArrayList<>();

            // construct each item that needs to be written to the table
            for (Bundle i : b) {
                // compose the request map
                Map<String, AttributeValue> item = new HashMap<>();

                // for each key in the offered data set, add the object to the write request with no further execution
                for (String key : i.keySet())
                    item.put(key, new AttributeValue().withS(i.getString(key)));
                requests.add(new WriteRequest(new PutRequest(item)));
            }

            // call writeRequests method
            AmazonClient.writeRequests(requests, ctx, SiteHubFeedTableName);

            return true;
        } catch (Exception e) {
            LogFile.e(e.toString());
            return false;
        }
    }

    private static void randomizeTimes(ArrayList<Bundle> b) {
        // randomize the millisecond in the event date time of all items passed through the mechanism
        // a random base between zero and nine hundred and forty nine is chosen once,
        // and each item gets that base plus its index as its millisecond value
        int rand = 0;
        rand = new Random().nextInt(950);

        // replace the last three digits of each event time with the base plus the item's index
        for (int i = 0; i < b.size(); i++) {
            Bundle d = b.get(i);
            String dateTime = (String) d.get("EventDateTime");
            String tickStr = dateTime.substring(0, dateTime.length() - 3);
            int tick = rand + i;
            String strMillis = String.format(Locale.US, "%03d", tick);
            dateTime = tickStr + strMillis;
            d.putString("EventDateTime", dateTime);
            Log.i("EM", "Randomizing time to " + dateTime);
        }
    }
}
