/*
 * Declares three ways to build an OpenActivitiesClient: from a location with a username and
 * password, from an existing HttpClient with a location, or offline from two paths.
 */
package com.ibm.openactivities.client;

public interface OpenActivitiesClientFactory {

    OpenActivitiesClientFactory INSTANCE = new com.ibm.openactivities.internal.service.OpenActivitiesClientFactoryImpl();

    public OpenActivitiesClient create(java.lang.String location, java.lang.String username, java.lang.String password);

    public OpenActivitiesClient create(org.apache.commons.httpclient.HttpClient client, java.lang.String location);

    public OpenActivitiesClient createOffline(java.lang.String externalPath, java.lang.String modelDir);
}
