package com.renrivo.android.david.auth.data;

import android.text.TextUtils;

import com.renrivo.android.davidlibs.base.network.APIVersions;

public class WebBoxEndpoint {

    private String m_server;
    private int m_port;
    private boolean m_isSSL;
    private boolean m_selfSigned;
    private APIVersions m_apiVersion;
    private int m_vIntern;

    public WebBoxEndpoint() {
        m_port = -1;
        m_apiVersion = APIVersions.FIRST_RELEASE_MARCH_15;
    }

    /**
     * Set the server address
     *
     * @param server The server address
     */
    public void setServer(String server) {

        if (TextUtils.isEmpty(server)) {
            return;
        }

        m_server = server;

        // Keep only the part after "@"
        if (m_server.contains("@")) {
            m_server = m_server.substring(m_server.indexOf("@") + 1);
        }

    }

    /**
     * Get the server address
     *
     * @return The Server address with correct protocol scheme and port
     */
    public String getServer() {

        if (m_server == null) {
            return null;
        }

        String protocol = m_isSSL ? "https://" : "http://";

        String server = protocol + m_server;

        if (m_port > 0) {
            server += ":" + m_port;
        }

        return server;
    }

    /**
     * Get the server address
     *
     * @return The Server address as set in setServer
     */
    public String getRawServer() {
        return m_server;
    }

    /**
     * Set if the connection to the server is secure
     *
     * @param isSSL Whether the connection is secure
     */
    public void setIsSSL(boolean isSSL) {
        m_isSSL = isSSL;
    }

    /**
     * Get if the connection is secure
     *
     * @return Whether the connection is secure
     */
    public boolean getIsSSL() {
        return m_isSSL;
    }

    /**
     * Set if the connection to the server is unsecured
     *
     * @param selfSigned Whether the connection is unsecured
     */
    public void setIsSelfSigned(boolean selfSigned) {
        m_selfSigned = selfSigned;
    }

    /**
     * Get if the connection is unsecured
     *
     * @return Whether the connection is unsecured
     */
    public boolean isSelfSigned() {
        return m_selfSigned;
    }

    /**
     * Set the server's port to connect
     *
     * @param port The port used for the communication
     */
    public void setPort(int port) {

        if (port <= 0) {
            return;
        }

        m_port = port;
    }

    /**
     * Get the server's port
     *
     * @return The port used for the communication
     */
    public int getPort() {
        return m_port;
    }

    /**
     * Set the api version for this server configuration
     *
     * @param apiVersion The api version to use
     */
    public void setAPIVersion(APIVersions apiVersion) {
        m_apiVersion = apiVersion;
    }

    /**
     * Get the api version for this server configuration
     *
     * @return The api version
     */
    public APIVersions getAPIVersion() {
        return m_apiVersion;
    }

    /**
     * Set the vIntern attribute
     *
     * @param vIntern The vIntern parameter
     */
    public void setVIntern(int vIntern) {
        m_vIntern = vIntern;
    }

    /**
     * Get the vIntern attribute
     *
     * @return int The vIntern parameter
     */
    public int getVIntern() {
        return m_vIntern;
    }

}
