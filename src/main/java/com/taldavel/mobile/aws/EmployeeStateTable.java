package com.taldavel.mobile.aws;

import android.content.Context;
import android.os.Bundle;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.DeleteRequest;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.PutRequest;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;
import com.taldavel.mobile.util.LogFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmployeeStateTable {

    // state definitions
    public static final String EmployeeStateNotWorking = "NOTWORKING";
    public static final String EmployeeStateWorking = "WORKING";

    // table definitions
    private static final String EmployeeStateTableName = "PocketClockEmployeeState";
    public static final String EmptyAttributeValue = "-";

    // sends a batch put of multiple state values
    // if there are more than 25 put requests inside, this call will fail
    public static boolean putEmployeeStateBatch(ArrayList<Bundle> b, Context ctx) {

        // ensure that there are not too many put requests being made
        if (b.size() > 25) {
            LogFile.e("EMST:TooManyItemsInPut");
            return false;
        }

        try {
            // create a list of requests
            ArrayList<WriteRequest> delRequests = new ArrayList<>();
            ArrayList<WriteRequest> putRequests = new ArrayList<>();

            // for each state item that is being updated, add a delete and a put request
            for (Bundle bundle : b) {
                // first, formulate the delete request for items in this state that match the same employee
                Map<String, AttributeValue> delKey = new HashMap<>();
                delKey.put("CompanyGuid", new AttributeValue().withS(bundle.getString("companyGuid")));
                delKey.put("EmployeeGuid", new AttributeValue().withS(bundle.getString("employeeGuid")));
                delRequests.add(new WriteRequest(new DeleteRequest(delKey)));

                // next, send the put request for the entire item
                Map<String, AttributeValue> put = new HashMap<>();
                put.put("CompanyGuid", new AttributeValue().withS(bundle.getString("companyGuid")));
                put.put("State", new AttributeValue().withS(bundle.getString("state")));
                put.put("DateTime", new AttributeValue().withS(bundle.getString("dateTime")));
                put.put("EmployeeGuid", new AttributeValue().withS(bundle.getString("employeeGuid")));
                put.put("JobsiteGuid", new AttributeValue().withS(bundle.getString("jobsiteGuid")));
                put.put("ActivityGuid", new AttributeValue().withS(bundle.getString("activityGuid")));
                put.put("Latitude", new AttributeValue().withS(bundle.getString("latitude")));
                put.put("Longitude", new AttributeValue().withS(bundle.getString("longitude")));
                put.put("InstallId", new AttributeValue().withS(bundle.getString("installId")));
                putRequests.add(new WriteRequest(new PutRequest(put)));
            }

            // write everything
            AmazonClient.writeRequests(delRequests, ctx, EmployeeStateTableName);
            AmazonClient.writeRequests(putRequests, ctx, EmployeeStateTableName);

            return true;
        } catch (Exception e) {
            LogFile.e(e.toString());
            return false;
        }
    }

    public static boolean putEmployeeState(Bundle b, Context ctx) {

        // get the client
        AmazonDynamoDBClient ddb = AmazonClient.getInstance().ddb(ctx);

        try {
            // send a single put request
            Map<String, AttributeValue> put = new HashMap<>();
            put.put("CompanyGuid", new AttributeValue().withS(b.getString("companyGuid")));
            put.put("State", new AttributeValue().withS(b.getString("state")));
            put.put("DateTime", new AttributeValue().withS(b.getString("dateTime")));
            put.put("EmployeeGuid", new AttributeValue().withS(b.getString("employeeGuid")));
            put.put("JobsiteGuid", new AttributeValue().withS(b.getString("jobsiteGuid")));
            put.put("ActivityGuid", new AttributeValue().withS(b.getString("activityGuid")));
            put.put("Latitude", new AttributeValue().withS(b.getString("latitude")));
            put.put("Longitude", new AttributeValue().withS(b.getString("longitude")));
            put.put("InstallId", new AttributeValue().withS(b.getString("installId")));
            ddb.putItem(new PutItemRequest(EmployeeStateTableName, put));

            return true;
        } catch (Exception e) {
            LogFile.e(e.toString());
            return false;
        }
    }

    public static List<Map<String, AttributeValue>> getEmployeeState(String abbrCompanyGuid, Context ctx) {
        // throw out requests that do not include a company guid
        if (abbrCompanyGuid == null)
            return null;

        // query the employee state table for this company
        // to do this, clearly configure a criteria that models the key schema
        Map<String, Condition> keyConditions = new HashMap<>();
        keyConditions.put("CompanyGuid", new Condition().withComparisonOperator(ComparisonOperator.EQ.toString())
                .withAttributeValueList(new AttributeValue().withS(abbrCompanyGuid.toUpperCase())));

        // configure request
        QueryRequest req = new QueryRequest().withTableName(EmployeeStateTableName)
                .withKeyConditions(keyConditions).withConsistentRead(false);

        try {
            List<Map<String, AttributeValue>> items = AmazonClient.getInstance().queryAllPages(ctx, req);
            LogFile.i("EMST:GetState:" + items.size());
            return items;
        } catch (Exception e) {
            LogFile.e(e.toString());
            return null;
        }
    }

    // gets the state of one employee from the employee state table
    public static Map<String, AttributeValue> getEmployeeState(String abbrCompanyGuid, String freshEmployeeGuid, Context ctx) {
        // throw out requests that do not include a company guid
        if (abbrCompanyGuid == null)
            return null;

        // query the employee state table for this company
        // to do this, clearly configure a criteria that models the key schema
        Map<String, Condition> keyConditions = new HashMap<>();
        keyConditions.put("CompanyGuid", new Condition().withComparisonOperator(ComparisonOperator.EQ.toString())
                .withAttributeValueList(new AttributeValue().withS(abbrCompanyGuid.toUpperCase())));
        keyConditions.put("EmployeeGuid", new Condition().withComparisonOperator(ComparisonOperator.EQ.toString())
                .withAttributeValueList(new AttributeValue().withS(freshEmployeeGuid.toUpperCase())));

        // configure request
        QueryRequest req = new QueryRequest().withTableName(EmployeeStateTableName)
                .withKeyConditions(keyConditions).withConsistentRead(false);
        try {
            QueryResult result = AmazonClient.getInstance().ddb(ctx).query(req);
            LogFile.i("EMST:GetState:" + result.getItems().size());
            if (result.getCount() > 0)
                return result.getItems().get(0);
            else
                return null;
        } catch (Exception e) {
            LogFile.e(e.toString());
            return null;
        }
    }
}
