/*
 * Builds and holds one shared set of AWS clients for the app. The first call to getInstance
 * creates them, and every later call returns the same instance. A Cognito caching credentials
 * provider is created first, and the S3 client and the DynamoDB client both sign their requests
 * with it. A TransferUtility wraps that S3 client for uploads and downloads. Callers fetch these
 * through the getters. When a service call fails, they can ask wipeCredentialsOnAuthError whether
 * its error code is in the auth-failure set.
 */
package com.f4t.snapanimal;

import android.content.Context;
import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.s3.AmazonS3Client;

public class AmazonManager {
    private CognitoCachingCredentialsProvider sCredProvider;
    private TransferUtility sTransferUtility;
    private AmazonS3Client sS3Client;

    private static final String LOG_TAG = "AmazonClientManager";

    private AmazonDynamoDBClient ddb = null;
    private static AmazonManager manager;
    private Context context;

    /**
     * Order matters here: the credentials provider must exist before the two clients, and the S3
     * client must exist before the TransferUtility built on it. Both clients are pinned to
     * EU_CENTRAL_1, whatever region the identity pool uses.
     */
    private AmazonManager(Context context) {
        sCredProvider = new CognitoCachingCredentialsProvider(
                context.getApplicationContext(),
                "eu-central-1:00000000-0000-0000-0000-000000000000", // Identity pool ID
                Regions.fromName(Constants.COGNITO_POOL_REGION) // Region
        );
        sS3Client = new AmazonS3Client(sCredProvider);
        sS3Client.setRegion(Region.getRegion(Regions.EU_CENTRAL_1));
        sTransferUtility = new TransferUtility(sS3Client, context.getApplicationContext());

        //dynamoDBClient
        ddb =  new AmazonDynamoDBClient(sCredProvider);
        ddb.setRegion(Region.getRegion(Regions.EU_CENTRAL_1));


    }

    /**
     * The lazy singleton keeps the context of the first caller only. The application context is
     * passed on, so a short-lived activity passed here is not held by the clients.
     */
    public static AmazonManager getInstance(Context context) {
        if(manager==null) {
            manager = new AmazonManager(context);
        }
        return manager;
    }


    /**
     * Retrieves the amazon dynamo db client
     *
     * @return amazon dynamo db client
     */
    public AmazonDynamoDBClient getDynamoDBClient() {
        return ddb;
    }

    public TransferUtility getTransferUtility() {
        return sTransferUtility;
    }

    public AmazonS3Client getS3Client() {
        return sS3Client;
    }

    /**
     * Tells whether the error is an auth error that requires wiping credentials
     *
     * @param ex            The exception thrown
     * @return whether the manager will have to wipe credentials
     */
    public boolean wipeCredentialsOnAuthError(AmazonServiceException ex) {
        Log.e(LOG_TAG, "Error, wipeCredentialsOnAuthError called"+ex);
        return ex.getErrorCode().equals("IncompleteSignature")
                || ex.getErrorCode().equals("InternalFailure")
                || ex.getErrorCode().equals("InvalidClientTokenId")
                || ex.getErrorCode().equals("OptInRequired")
                || ex.getErrorCode().equals("RequestExpired")
                || ex.getErrorCode().equals("ServiceUnavailable")
                || ex.getErrorCode().equals("AccessDeniedException")
                || ex.getErrorCode().equals("IncompleteSignatureException")
                || ex.getErrorCode().equals("MissingAuthenticationTokenException")
                || ex.getErrorCode().equals("ValidationException")
                || ex.getErrorCode().equals("InternalFailure")
                || ex.getErrorCode().equals("InternalServerError");
    }
}
