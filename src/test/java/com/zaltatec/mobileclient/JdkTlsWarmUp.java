/*
 * Forces the JDK's SunJSSE TLS provider to initialise fully once, when the test run starts.
 * init(null, null, null) takes the default key managers, trust managers and random source. Making
 * an engine and reading its parameters loads the rest of the stack.
 */
package com.zaltatec.mobileclient;

import javax.net.ssl.SSLContext;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Surefire listener: initialises the JDK's own TLS stack, which the cloud stand-in serves with, before
 * Robolectric puts Conscrypt first among the JVM's providers (after that SunJSSE fails to initialise).
 */
public class JdkTlsWarmUp extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        SSLContext jdk = SSLContext.getInstance("TLS", "SunJSSE");
        jdk.init(null, null, null);
        jdk.createSSLEngine().getSSLParameters();
    }
}
