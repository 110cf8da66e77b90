/*
 * Immutable holder of five AWS settings. KinesisRecorderStream.create passes the account, pool and
 * both role ARNs to a Cognito caching credentials provider, and turns the region name into a
 * Regions value.
 */
package com.nordanix.plugins.gluanalytics;

/**
 * The AWS account and Cognito identity pool that the record stream submits with.
 */
public class AwsProperties {

    public final String accountId;
    public final String identityPoolId;
    public final String unauthenticatedRoleArn;
    public final String authenticatedRoleArn;
    /**
     * Passed to Regions.fromName by KinesisRecorderStream.create, so it must be a region name that
     * call accepts.
     */
    public final String region;

    public AwsProperties(String accountId, String identityPoolId, String unauthenticatedRoleArn,
            String authenticatedRoleArn, String region) {
        this.accountId = accountId;
        this.identityPoolId = identityPoolId;
        this.unauthenticatedRoleArn = unauthenticatedRoleArn;
        this.authenticatedRoleArn = authenticatedRoleArn;
        this.region = region;
    }
}
