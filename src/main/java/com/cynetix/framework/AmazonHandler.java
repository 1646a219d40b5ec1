package com.cynetix.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.SubscribeRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers this device with an SNS push endpoint and subscribes it to every topic given. The
 * endpoint ARN is cached in default shared preferences under "saved_endpoint_arn", so later calls
 * reuse it instead of creating a new endpoint.
 */
public class AmazonHandler {
    Context mContext;
    AmazonSNSClient mSNSClient;
    String mApplicationARN;
    String[] mTopicARNs;

    /**
     * Init Amazon SNS client for push notifications
     *
     * @param context:        App context
     * @param accessKeyId     is the access key (Need to set IAM permissions)
     * @param secretKey       is the secret key (Need to set IAM permissions)
     * @param applicationARN  is the application ARN. check amazon console for it. Web services->AWS SNS->push notifications
     * @param topicARNs<Array<String>> is an array of topic ARNs to subscribe to topics you setup in AWS SNS
     */
    public AmazonHandler(Context context, String accessKeyId, String secretKey, String applicationARN, String[] topicARNs) {
        mContext = context;
        mApplicationARN = applicationARN;

        // Copied, so later changes to the caller's array do not change which topics are
        // subscribed. A null array throws here.
        mTopicARNs = topicARNs.clone();
        //Creating an AWS credential that brings the necessary credentials together(public, secret).
        BasicAWSCredentials credential = new BasicAWSCredentials(accessKeyId, secretKey);

        //Creating the Amazon SNS client by passing in AWS credential
        mSNSClient = new AmazonSNSClient(credential);
    }

    /**
     * register subscription for push notifications for the topics provided in the clients constructor (see ARNs)
     *
     * @param fcmToken firebase token for push notifications received on the device where the app runs
     */
    public void registerWithSNS(String fcmToken) {
        // Null on first run or after preferences are cleared.
        String endpointArn = retrieveEndpointArn();
        Log.i("AmazonHandler", "saved endpoint: " + endpointArn);
        boolean updateNeeded = false;
        boolean createNeeded = (null == endpointArn);

        // Create first so the attribute check below always has an ARN to query.
        if (createNeeded) {
            endpointArn = createEndpoint(fcmToken);
            createNeeded = false;
        }

        Log.i("AmazonHandler", "Retrieving platform endpoint data...");
        try {
            GetEndpointAttributesRequest geaReq = new GetEndpointAttributesRequest().withEndpointArn(endpointArn);

            GetEndpointAttributesResult geaRes = mSNSClient.getEndpointAttributes(geaReq);

            // An update is needed when the token has rotated or the endpoint was disabled.
            updateNeeded = !geaRes.getAttributes().get("Token").equals(fcmToken) ||
                    !geaRes.getAttributes().get("Enabled").equalsIgnoreCase("true");

        } catch (AmazonClientException exc) {
            // re-create the endpoint
            createNeeded = true;
        }
        // The saved endpoint could not be read, for example because it was deleted, so it is
        // created again with the current token. updateNeeded stays false, since the new endpoint
        // already carries that token.
        if (createNeeded)
            endpointArn = createEndpoint(fcmToken);

        Log.i("AmazonHandler", "updateNeeded = " + updateNeeded);
        // Writes both the token and Enabled=true, so one call covers either cause.
        if (updateNeeded) {
            Log.i("AmazonHandler", "Updating platform endpoint " + endpointArn);
            Map<String, String> attribs = new HashMap<String, String>();
            attribs.put("Token", fcmToken);
            attribs.put("Enabled", "true");

            SetEndpointAttributesRequest saeReq = new SetEndpointAttributesRequest().withEndpointArn(endpointArn).withAttributes(attribs);

            mSNSClient.setEndpointAttributes(saeReq);
        }

        // Subscribes to every topic on each registration, not only on first creation.
        for (String ARN : mTopicARNs) {
            subscribeEndPointToTopic(endpointArn, ARN);
        }
    }

    /**
     * Creates an endpoint and persists its ARN. If SNS rejects the call because an endpoint with
     * this token already exists, that endpoint's ARN is reused. Any other service error is
     * rethrown.
     */
    private String createEndpoint(String fcmToken) {
        String endpointArn;
        try {
            Log.i("AmazonHandler", "Creating platform endpoint with token " + fcmToken);
            CreatePlatformEndpointRequest cpeReq = new CreatePlatformEndpointRequest().withPlatformApplicationArn(mApplicationARN).withToken(fcmToken);
            CreatePlatformEndpointResult cpeRes = mSNSClient.createPlatformEndpoint(cpeReq);
            endpointArn = cpeRes.getEndpointArn();
        } catch (AmazonServiceException ase) {
            String msg = ase.getErrorMessage();
            Log.i("AmazonHandler", "Exception message: " + msg);
            // Group 1 is everything from "arn:aws:sns" up to the next space in the error text.
            Pattern p = Pattern.compile(".*Endpoint (arn:aws:sns[^ ]+) already exists with the same token.*");
            Matcher m = p.matcher(msg);

            if (m.matches()) {
                endpointArn = m.group(1);
            } else {
                throw ase;
            }
        }
        storeEndpointArn(endpointArn);
        return endpointArn;
    }

    private void subscribeEndPointToTopic(String endpointArn, String topicArn) {
        SubscribeRequest subscribeRequest = new SubscribeRequest()
                .withTopicArn(topicArn)
                .withProtocol("application")
                .withEndpoint(endpointArn);

        mSNSClient.subscribe(subscribeRequest);
    }

    private String retrieveEndpointArn() {
        // retrieve the endpoint ARN from preferences
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString("saved_endpoint_arn", null);
    }

    private void storeEndpointArn(String endpointArn) {
        // store EndpointARN in persistent shared preferences
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putString("saved_endpoint_arn", endpointArn);
        // Writes in the background without blocking the caller.
        editor.apply();
    }
}
