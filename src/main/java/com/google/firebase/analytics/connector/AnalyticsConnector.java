package com.google.firebase.analytics.connector;

/**
 * The analytics connector that AnalyticsConnectorImpl implements. AnalyticsConnectorImpl adds no
 * member of its own beyond its static factory, so the interface only names the type that factory
 * returns.
 */
public interface AnalyticsConnector {
}
