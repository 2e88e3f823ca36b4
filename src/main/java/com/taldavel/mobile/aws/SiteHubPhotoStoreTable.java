/*
 * Stores and fetches photo items in one DynamoDB table through the shared client from
 * AmazonClient. Writes copy every Bundle entry as a string attribute, and reads look up one item
 * by the combined company-location key and the photo key. Both methods log DynamoDB errors instead
 * of throwing them.
 */
package com.taldavel.mobile.aws;

import android.content.Context;
import android.os.Bundle;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.taldavel.mobile.util.LogFile;

import java.util.HashMap;
import java.util.Map;

public class SiteHubPhotoStoreTable {

    // table definitions
    private static final String SiteHubPhotoStoreTableName = "MobileSiteHubPhotoStore";
    public static final String EmptyAttributeValue = "-";

    /**
     * Each Bundle entry becomes a string attribute of the same name. Errors are logged and
     * swallowed, and the method returns normally either way, so callers cannot tell whether the
     * put succeeded.
     */
    static public void putSiteHubPhoto(Bundle b, Context ctx) {
        AmazonDynamoDBClient ddb = AmazonClient.getInstance().ddb(ctx);
        try {
            Map<String, AttributeValue> item = new HashMap<>();
            for (String key : b.keySet())
                item.put(key, new AttributeValue().withS(b.getString(key)));
            ddb.putItem(new PutItemRequest(SiteHubPhotoStoreTableName, item));
        } catch (Exception e) {
            LogFile.e(e.toString());
        }
    }

    /**
     * All three guids must be non-null, because toUpperCase runs before the try block and a null
     * would throw to the caller. The partition value joins the upper-cased company and location
     * guids with an underscore, so "ab12" and "cd34" give "AB12_CD34".
     */
    static public Map<String, AttributeValue> getSiteHubPhoto(String abbrCompanyGuid, String mainLocGuid, String photoGuid, Context ctx) {
        // query the photo store table for this company and location for the requested photo

        // to do this, clearly configure a criteria that models the key schema
        Map<String, Condition> keyConditions = new HashMap<>();
        keyConditions.put("CompanyGuid_LocationGuid", new Condition().withComparisonOperator(ComparisonOperator.EQ.toString())
                .withAttributeValueList( new AttributeValue().withS(abbrCompanyGuid.toUpperCase() + "_" + mainLocGuid.toUpperCase()) ));
        keyConditions.put("PhotoGuid", new Condition().withComparisonOperator(ComparisonOperator.EQ.toString())
                .withAttributeValueList(new AttributeValue().withS(photoGuid.toUpperCase())));

        // configure request to return at most 1 item
        QueryRequest req = new QueryRequest().withTableName(SiteHubPhotoStoreTableName)
                .withKeyConditions(keyConditions)
                .withConsistentRead(false)
                .withScanIndexForward(false)
                .withLimit(1);

        try {
            QueryResult result = AmazonClient.getInstance().ddb(ctx).query(req);
            LogFile.i("SHPS:GetSiteHubPhoto:" + result.getItems().size());
            // A null return means either that no photo matched or that the query failed, since the
            // catch below also returns null.
            if (result.getCount() == 0)
                return null;
            else
                return result.getItems().get(0);
        } catch (Exception e) {
            LogFile.e(e.toString());
            return null;
        }
    }
}
