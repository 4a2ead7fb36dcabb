package com.pridalio.android.analytics.common.network;

/**
 * The operation of the SDK's logging and promotion requests, whose answers are text.
 */
public class RequestLoggingAnalyticsDataOperation extends RequestOperation<String> {
}
