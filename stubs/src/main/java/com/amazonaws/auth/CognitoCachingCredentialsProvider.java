// Stand-in for the AWS Mobile SDK for Android (aws-android-sdk-core), which is not served here:
// credentials from a Cognito identity pool. The Kinesis recorder stand-in sends nothing to AWS,
// so no credentials are fetched and nothing is kept.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider implements AWSCredentialsProvider {

    public CognitoCachingCredentialsProvider(Context context, String accountId,
            String identityPoolId, String unauthRoleArn, String authRoleArn, Regions region) {
    }
}
