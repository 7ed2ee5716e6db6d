package com.wiyun.common.utils;

import java.security.KeyStore;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The https socket factory, with the platform's default trust.
 */
public class SslSocketFactory extends SSLSocketFactory {

	public SslSocketFactory() throws Exception {
		// The argument is the truststore; null leaves the platform's default trust in place.
		super((KeyStore) null);
	}
}
