/*
 * Hands out client instances for the Activities service, keeping one shared instance per kind:
 * java.net based, HttpClient based and offline data set. Each instance is created on first use and
 * reconfigured through setConnector on every later call. Both online create methods also store the
 * instance they return in SERVICE_SERVER, which getServerService exposes. The offline instance is
 * exposed through getLocalService. Because instances are shared, a second create call reconfigures
 * the same object an earlier caller already holds.
 */
package com.ibm.openactivities.internal.service;

import com.ibm.openactivities.client.OpenActivitiesClient;
import com.ibm.openactivities.client.OpenActivitiesClientFactory;
import com.ibm.openactivities.internal.service.client.OpenActivitiesClientHTTPClientImpl;
import com.ibm.openactivities.internal.service.client.OpenActivitiesClientJavaNetImpl;
import com.ibm.openactivities.internal.service.client.OpenActivitiesClientPOJOImpl;

import org.apache.commons.httpclient.HttpClient;

/**
 * Factory method to obtain an implementation of the OpenActivitiesClient
 */
public class OpenActivitiesClientFactoryImpl implements OpenActivitiesClientFactory
{

    private static OpenActivitiesClientJavaNetImpl SERVICE_JAVANET = null;
    private static OpenActivitiesClientHTTPClientImpl SERVICE_HTTPCLIENT = null;
    private static OpenActivitiesClientPOJOImpl SERVICE_POJO = null;
    /**
     * Holds the last online client returned by either create method, and stays null until one of
     * them runs.
     */
    private static OpenActivitiesClient SERVICE_SERVER = null;

    public synchronized OpenActivitiesClient create(String address, String user, String password)
    {
        if (SERVICE_JAVANET == null)
            SERVICE_JAVANET = new OpenActivitiesClientJavaNetImpl();

        SERVICE_JAVANET.setConnector(address, user, password);
        SERVICE_SERVER = SERVICE_JAVANET;

        return SERVICE_JAVANET;
    }

    public synchronized OpenActivitiesClient create(HttpClient enumClient, String address)
    {
        if (SERVICE_HTTPCLIENT == null)
            SERVICE_HTTPCLIENT = new OpenActivitiesClientHTTPClientImpl();

        SERVICE_HTTPCLIENT.setConnector(enumClient, address);
        SERVICE_SERVER = SERVICE_HTTPCLIENT;
        return SERVICE_HTTPCLIENT;
    }

    public static OpenActivitiesClient getServerService()
    {
        return SERVICE_SERVER;
    }

    /**
     * Unlike the online create methods, this one is not synchronized and does not touch
     * SERVICE_SERVER.
     */
    public OpenActivitiesClient createOffline(String dataSetPath, String dataSetName)
    {
        if (SERVICE_POJO == null)
            SERVICE_POJO = new OpenActivitiesClientPOJOImpl();
        SERVICE_POJO.setConnector(dataSetPath, dataSetName);

        return SERVICE_POJO;
    }

    public static OpenActivitiesClient getLocalService()
    {
        return SERVICE_POJO;
    }
}
