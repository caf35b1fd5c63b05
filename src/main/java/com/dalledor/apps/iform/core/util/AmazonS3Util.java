/*
 * Builds Amazon S3 access from temporary session credentials supplied by the app's server.
 * getCredentialsProvider asks the server proxy for a JSON credential document and turns it into
 * session credentials. getAwsS3Client binds credentials to a client fixed to one bucket region,
 * and getTransferUtility wraps that client for Android transfers, so the credentials from the
 * first method feed the other two.
 */
package com.dalledor.apps.iform.core.util;

import android.content.Context;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.dalledor.apps.iform.core.server.ServerProxy;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlrpc.android.XMLRPCException;

public class AmazonS3Util {

    private static String TAG = "AmazonS3Util";

    /**
     * Create and return an Aws Credentials Object
     * @return AWSCredentials
     */

    public static BasicSessionCredentials getCredentialsProvider()
    {
        ServerProxy xmlRpcServerProxy = ServerProxy.getInstance();
        try {
            // The reply must be a JSON object with the string keys AccessKeyId, SecretAccessKey
            // and SessionToken; if any key is missing, JSONException is thrown and the method
            // returns null.
            String credentialObject = xmlRpcServerProxy.getAwsCredentials();
            JSONObject credentialsJSON = new JSONObject(credentialObject);
            String accessKeyId = credentialsJSON.getString("AccessKeyId");
            String secretAccessKey = credentialsJSON.getString("SecretAccessKey");
            String sessionToken = credentialsJSON.getString("SessionToken");
            BasicSessionCredentials basicSessionCredentials = new BasicSessionCredentials(accessKeyId,secretAccessKey,sessionToken);
            return basicSessionCredentials;

        } catch (XMLRPCException e) {
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // Both the RPC failure and the JSON failure fall through to here, so callers get null
        // rather than an exception.
        return null;

    }



    public static AmazonS3Client getAwsS3Client(String bucketRegion, AWSCredentials awsCredentials)
    {
        AmazonS3Client s3Client = new AmazonS3Client(awsCredentials);
        // bucketRegion must be an SDK region name such as "us-east-1"; Regions.fromName throws
        // IllegalArgumentException for names it does not know.
        Region region = Region.getRegion(Regions.fromName(bucketRegion));
        s3Client.setRegion(region);
        return s3Client;
    }

    public static TransferUtility getTransferUtility(Context context, String bucketRegion, AWSCredentials awsCredentials)
    {
        TransferUtility transferUtility = TransferUtility.builder().s3Client(getAwsS3Client(bucketRegion, awsCredentials))
                .context(context)
                .build();
        return transferUtility;
    }

}
