// Stand-in for the AWS Mobile SDK for Android (aws-android-sdk-core), which is not served here:
// the type the Kinesis recorder takes its credentials as.
package com.amazonaws.auth;

public interface AWSCredentialsProvider {
}
