/*
 * Holds one shared DynamoDB client and S3 transfer manager, built lazily from credentials chosen
 * by the environment setting, plus helpers the table classes use. Callers reach the clients
 * through ddb or s3; on first use either one calls initClient, which creates whichever client is
 * still null, so both share the same credentials. resetClient drops both, and the next ddb or s3
 * call rebuilds them after reading the environment setting again. writeRequests and queryAllPages
 * wrap batch writes and paged queries so callers get every result from one call.
 */
package com.taldavel.mobile.aws;

import android.content.Context;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemResult;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.amazonaws.services.dynamodbv2.model.ReturnConsumedCapacity;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.Base64;
import com.taldavel.mobile.util.LogFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AmazonClient {

    public static AmazonClient _instance = null;
    TransferManager _s3tm = null;
    private AmazonDynamoDBClient _ddb = null;

    public static AmazonClient getInstance() {
        if (_instance == null)
            _instance = new AmazonClient();
        return _instance;
    }

    /**
     * Puts an environment tag before the given bucket name. Environment 0 gives "exk-prod" and any
     * other value gives "exk-test", so bucket "photos" in environment 0 becomes "exk-prod-photos".
     */
    public static String prependS3Suffix(String bucket, Context ctx) {
        String suffix;
        if (AppSettings.getAwsEnvironment(ctx) == 0)
            suffix = "exk-prod";
        else
            suffix = "exk-test";
        return String.format(Locale.US, "%s-%s", suffix, bucket);
    }

    /**
     * Sends one table's write requests as a batch and resends whatever DynamoDB returns as
     * unprocessed until none remain. Exceptions pass to the caller. DynamoDB accepts at most 25
     * requests per batch, which is why the table classes check that limit before calling.
     */
    public static void writeRequests(List<WriteRequest> multi_write, Context ctx, String tableName) {
        AmazonDynamoDBClient ddb = getInstance().ddb(ctx);

        // format requests
        Map<String, List<WriteRequest>> batchOperations = new HashMap<>();
        batchOperations.put(tableName, multi_write);

        // add each request to a batch
        BatchWriteItemRequest req = new BatchWriteItemRequest().withReturnConsumedCapacity(ReturnConsumedCapacity.TOTAL);

        BatchWriteItemResult result;
        do {
            // execute write
            req = req.withRequestItems(batchOperations);

            result = ddb.batchWriteItem(req);

            // keep looping while there are remaining items to be inserted
            batchOperations = result.getUnprocessedItems();
        } while (result.getUnprocessedItems().size() > 0);
    }

    /**
     * Decodes the key pair for the current environment, where 0 selects the first pair, then
     * creates any client that is still null. If decoding throws, the error is logged and both keys
     * stay null, but the clients are still built with them.
     */
    private void initClient(Context ctx) {
        // this function composes AWS credentials and inits the S3 and DDB Clients

        // decode the access key and secret key
        String tK = null, aK = null;
        try {
            if (AppSettings.getAwsEnvironment(ctx) == 0) {
                aK = Base64.decodeToString("QUtJQUpCMktFR0ZSREZIRE5NRFE=");
                tK = Base64.decodeToString("SC9HU1JYNDI4VFhWdSsyVzdBWEIwdDVqOTM2Vk5SWnlLLzdwaXRkRg==");
            } else {
                aK = Base64.decodeToString("QUtJQUlJSTJHUE5ZTzdTV1RYTUE=");
                tK = Base64.decodeToString("NlpkR2lqWjJ5c1lENVpSalRnaXJQTktWNHVrSS9RK3lmWlcxQjJzeA==");
            }
        } catch (Exception e) {
            LogFile.e(e);
        }
        final String fAccessKey = aK;
        final String fSecretKey = tK;
        AWSCredentials creds = new AWSCredentials() {
            @Override
            public String getAWSAccessKeyId() {
                return fAccessKey;
            }

            @Override
            public String getAWSSecretKey() {
                return fSecretKey;
            }
        };

        // Each client is checked again inside the lock, so two threads that both saw null create
        // only one client.
        if (_ddb == null) {
            synchronized (this) {
                if (_ddb == null) {
                    _ddb = new AmazonDynamoDBClient(creds);
                    _ddb.setEndpoint("https://dynamodb.us-east-1.amazonaws.com/");
                }
            }
        }
        if (_s3tm == null) {
            synchronized (this) {
                if (_s3tm == null) {
                    _s3tm = new TransferManager(creds);
                }
            }
        }
    }

    public AmazonDynamoDBClient ddb(Context ctx) {
        if (_ddb == null)
            initClient(ctx);
        return _ddb;
    }

    /**
     * Shuts down the transfer manager and clears both references under the lock. The next ddb or
     * s3 call rebuilds both through initClient using the environment setting at that time.
     */
    public void resetClient() {
        synchronized (this) {
            if (_s3tm != null)
                _s3tm.shutdownNow();
            _ddb = null;
            _s3tm = null;
        }
    }

    /**
     * Runs the query and follows each LastEvaluatedKey, so the items of every page are returned.
     */
    public List<Map<String, AttributeValue>> queryAllPages(Context ctx, QueryRequest req) {
        QueryResult result = ddb(ctx).query(req);
        List<Map<String, AttributeValue>> items = new ArrayList<>(result.getItems());
        while (result.getLastEvaluatedKey() != null && !result.getLastEvaluatedKey().isEmpty()) {
            // withExclusiveStartKey changes req itself, so the caller's request keeps the last
            // page key after this returns. The loop stops when a page's LastEvaluatedKey is null
            // or empty.
            result = ddb(ctx).query(req.withExclusiveStartKey(result.getLastEvaluatedKey()));
            items.addAll(result.getItems());
        }
        return items;
    }

    /**
     * Like ddb, builds both clients first if the transfer manager is null.
     */
    public TransferManager s3(Context ctx) {
        if (_s3tm == null)
            initClient(ctx);
        return _s3tm;
    }
}
