/*
 * Wraps the socket factory of the SSLContext it is given. Each overridden method forwards
 * unchanged to that factory, so its cipher suites and the sockets it creates are exactly those of
 * the context.
 */
package com.renrivo.android.davidlibs.base.network.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory of the given SSL context (the trust-all context of the untrusted-certificate mode).
 */
public class CustomSSLSocketFactory extends SSLSocketFactory
{
	private final SSLSocketFactory m_factory;

	public CustomSSLSocketFactory(SSLContext sslContext)
	{
		// The delegate is fetched once here; every later call goes to this same factory.
		m_factory = sslContext.getSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites()
	{
		return m_factory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites()
	{
		return m_factory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
	{
		// Layers TLS over the existing socket s; autoClose decides whether closing the TLS socket
		// also closes s.
		return m_factory.createSocket(s, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException
	{
		return m_factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
	{
		return m_factory.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException
	{
		return m_factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
	{
		return m_factory.createSocket(address, port, localAddress, localPort);
	}
}
