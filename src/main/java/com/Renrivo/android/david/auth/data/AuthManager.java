/*
 * Finds a reachable scheme and port for a server, checks its certificate, and logs in through one
 * shared BaseConnector, reporting every outcome through AuthCallbacks. repeatEntry and
 * verifyServer build a list of candidate endpoints and hand it to VerifyServersTask, which starts
 * one VerifyServerTask per candidate. The first probe that succeeds stores its endpoint in
 * m_preferredEndpoint, cancels the other probes, and then calls checkSSLConnection or reports
 * onSSLUntrusted(false). m_webBoxSize and m_webBoxCount let the last failing probe report that the
 * server was not reached. connect and checkSSLConnection do nothing useful until a probe has set
 * m_preferredEndpoint; renewToken logs in directly with a caller-supplied URL.
 */
package com.renrivo.android.david.auth.data;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.Renrivo.android.deviceidentifier.DeviceIdentifier;
import com.renrivo.android.david.auth.data.interfaces.AuthCallbacks;
import com.renrivo.android.davidlibs.base.network.APIVersions;
import com.renrivo.android.davidlibs.base.network.BaseConnector;
import com.renrivo.android.davidlibs.base.network.interfaces.IAPIVersionFailed;
import com.renrivo.android.davidlibs.base.network.models.Port;
import com.renrivo.android.davidlibs.base.network.models.Server;
import com.renrivo.android.davidlibs.base.network.models.response.BaseResponseCode;
import com.renrivo.android.davidlibs.base.network.models.response.ServerInfoResponse;
import com.renrivo.android.davidlibs.base.network.models.response.ServerLoginResponse;
import com.renrivo.utilities.logger.LogData;

import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * The auth manager that manages the WebBox - Auth communication.
 *
 */
public class AuthManager {

    /**
     * Log tag; the static nested tasks use it too, because they can reach the outer class's
     * private static members.
     */
    private static final String TAG = "AuthManager";
    /**
     * Endpoint picked by the first successful probe. It is null until then, and every new
     * verification resets it to null, which is exactly what canConnect tests. Each task copies
     * this reference when it is constructed, so later reassignment here does not reach a task that
     * already exists.
     */
    private WebBoxEndpoint m_preferredEndpoint;
    /**
     * May be null. Every use is guarded, either directly or because a probe returns 3 before it
     * can succeed when this is null.
     */
    private AuthCallbacks m_callbacks;

    /**
     * One connector shared by the manager and all tasks. Each task writes the URL, API version,
     * vIntern or certificate flag it needs just before its request, because the connector does not
     * hold separate settings per task.
     */
    private BaseConnector m_connector;

    /**
     * Number of probes whose onPostExecute has run; when it equals m_webBoxSize, the last
     * candidate has finished.
     */
    private int m_webBoxCount;
    /**
     * Number of candidate endpoints in the current verification: 2 with onlyOnePort, otherwise 6.
     */
    private int m_webBoxSize;

    /**
     * The connector is built from the context and the version-failure listener; callbacks may be
     * null.
     */
    public AuthManager(Context context, AuthCallbacks callbacks, IAPIVersionFailed failed) {
        m_connector = new BaseConnector(context, failed);
        m_callbacks = callbacks;
    }

    /**
     * Repeat the server entry
     *
     * @param server The server to verify
     */
    public void repeatEntry(String server) {
        // Resets the connector to the initial API version and vIntern 0, so the probes are not
        // sent with values left over from an earlier server.
        m_connector.setCurrentAPIVersion(APIVersions.FIRST_RELEASE_MARCH_15);
        m_connector.setCurrentVIntern(0);
        // Clearing this keeps canConnect false until a probe succeeds.
        m_preferredEndpoint = null;
        ArrayList<WebBoxEndpoint> webBoxEndpoints = new ArrayList<>();
        WebBoxEndpoint webBoxEndpoint;

        webBoxEndpoint = new WebBoxEndpoint();
        webBoxEndpoint.setServer(server);
        webBoxEndpoint.setPort(443);
        webBoxEndpoint.setIsSSL(true);
        webBoxEndpoints.add(webBoxEndpoint);

        webBoxEndpoint = new WebBoxEndpoint();
        webBoxEndpoint.setServer(server);
        webBoxEndpoint.setPort(443);
        webBoxEndpoints.add(webBoxEndpoint);

        webBoxEndpoint = new WebBoxEndpoint();
        webBoxEndpoint.setServer(server);
        webBoxEndpoint.setPort(80);
        webBoxEndpoints.add(webBoxEndpoint);

        webBoxEndpoint = new WebBoxEndpoint();
        webBoxEndpoint.setServer(server);
        webBoxEndpoint.setPort(80);
        webBoxEndpoint.setIsSSL(true);
        webBoxEndpoints.add(webBoxEndpoint);

        webBoxEndpoint = new WebBoxEndpoint();
        webBoxEndpoint.setServer(server);
        webBoxEndpoint.setPort(81);
        webBoxEndpoints.add(webBoxEndpoint);

        webBoxEndpoint = new WebBoxEndpoint();
        webBoxEndpoint.setServer(server);
        webBoxEndpoint.setPort(81);
        webBoxEndpoint.setIsSSL(true);
        webBoxEndpoints.add(webBoxEndpoint);

        // Always 6 here; the counter restarts for this run.
        m_webBoxSize = webBoxEndpoints.size();
        m_webBoxCount = 0;

        // Passes true as onlyOnePort, so the first candidate that answers is accepted as it is,
        // without re-probing the server's advertised ports. verifyServer(server, port, false) uses
        // the same six candidates but passes false.
        VerifyServersTask verifyServerTask = new VerifyServersTask(this, true);
        Timestamp ts = new Timestamp(System.currentTimeMillis());
        System.out.println("Start: "+ts.toString());
        // The candidates are passed as an array, in list order.
        verifyServerTask.execute(webBoxEndpoints.toArray(new WebBoxEndpoint[webBoxEndpoints.size()]));
    }

    /**
     * Verify the given server
     *
     * @param server      The server to verify
     * @param port        The port to verify
     * @param onlyOnePort Whether only the given port is tried
     */
    public void verifyServer(String server, int port, boolean onlyOnePort) {

        // Same reset as in repeatEntry, for the same reason.
        m_connector.setCurrentAPIVersion(APIVersions.FIRST_RELEASE_MARCH_15);
        m_connector.setCurrentVIntern(0);
        m_preferredEndpoint = null;
        ArrayList<WebBoxEndpoint> webBoxEndpoints = new ArrayList<>();
        WebBoxEndpoint webBoxEndpoint;

        // With onlyOnePort, only the given port is tried, plain first and then SSL. A port of 0 or
        // less is ignored by setPort, so the URL is built without a port.
        if (onlyOnePort) {
            webBoxEndpoint = new WebBoxEndpoint();
            webBoxEndpoint.setServer(server);
            webBoxEndpoint.setPort(port);
            webBoxEndpoints.add(webBoxEndpoint);

            webBoxEndpoint = new WebBoxEndpoint();
            webBoxEndpoint.setServer(server);
            webBoxEndpoint.setPort(port);
            webBoxEndpoint.setIsSSL(true);
            webBoxEndpoints.add(webBoxEndpoint);
        } else {
            // Same six-candidate order as repeatEntry.
            webBoxEndpoint = new WebBoxEndpoint();
            webBoxEndpoint.setServer(server);
            webBoxEndpoint.setPort(443);
            webBoxEndpoint.setIsSSL(true);
            webBoxEndpoints.add(webBoxEndpoint);

            webBoxEndpoint = new WebBoxEndpoint();
            webBoxEndpoint.setServer(server);
            webBoxEndpoint.setPort(443);
            webBoxEndpoints.add(webBoxEndpoint);

            webBoxEndpoint = new WebBoxEndpoint();
            webBoxEndpoint.setServer(server);
            webBoxEndpoint.setPort(80);
            webBoxEndpoints.add(webBoxEndpoint);

            webBoxEndpoint = new WebBoxEndpoint();
            webBoxEndpoint.setServer(server);
            webBoxEndpoint.setPort(80);
            webBoxEndpoint.setIsSSL(true);
            webBoxEndpoints.add(webBoxEndpoint);

            webBoxEndpoint = new WebBoxEndpoint();
            webBoxEndpoint.setServer(server);
            webBoxEndpoint.setPort(81);
            webBoxEndpoints.add(webBoxEndpoint);

            webBoxEndpoint = new WebBoxEndpoint();
            webBoxEndpoint.setServer(server);
            webBoxEndpoint.setPort(81);
            webBoxEndpoint.setIsSSL(true);
            webBoxEndpoints.add(webBoxEndpoint);
        }

        // 2 candidates with onlyOnePort, otherwise 6.
        m_webBoxSize = webBoxEndpoints.size();
        m_webBoxCount = 0;

        // The flag is passed on, so each probe either accepts itself directly or re-probes the
        // ports the server reports.
        VerifyServersTask verifyServerTask = new VerifyServersTask(this, onlyOnePort);
        Timestamp ts = new Timestamp(System.currentTimeMillis());
        System.out.println("Start: "+ts.toString());
        verifyServerTask.execute(webBoxEndpoints.toArray(new WebBoxEndpoint[webBoxEndpoints.size()]));
    }

    /**
     * Checks whether the server can be verified (Server and API) and allows or declines the certificate.
     *
     * @param allowCert    The server is on untrusted ssl connection
     * @param isPortCheck  Whether a failed check reports an untrusted SSL connection instead of dropping the endpoint
     */
    public void checkSSLConnection(boolean allowCert, boolean isPortCheck) {
        // Without a chosen endpoint, no task runs and no callback fires.
        if (m_preferredEndpoint == null) {
            return;
        }

        // The task copies the current m_preferredEndpoint reference and changes that same endpoint
        // object.
        CheckSslConnectionTask checkSslConnectionTask = new CheckSslConnectionTask(this);
        checkSslConnectionTask.execute(allowCert, isPortCheck);
    }

    /**
     * Connects to the WebBox after executing the verify server
     *
     * @param userName The userName used for login
     * @param password The Password used for login
     */
    public void connect(String userName, String password) {
        // Reports the raw host when an endpoint exists, or null when none was chosen; otherwise
        // the login runs in the background.
        if (!canConnect()) {
            if (m_callbacks != null) {
                String serverUrl = null;

                if (m_preferredEndpoint != null) {
                    serverUrl = m_preferredEndpoint.getRawServer();
                }

                m_callbacks.onServerNotReached(serverUrl);
            }
            return;
        }

        // The task receives the user name first and the password second, the order its
        // doInBackground reads them.
        ConnectTask connectTask = new ConnectTask(this);
        connectTask.execute(userName, password);
    }

    /**
     * Fetch a new token by doing a login and returning the response.
     * The type of auth is always CHAT
     *
     * @param serverUrl   The server url used for communicate
     * @param isUntrusted Whether the server uses a self signed certificate
     * @param userName    The username
     * @param password    The password
     */
    public ServerLoginResponse renewToken(String serverUrl, boolean isUntrusted, String userName, String password) {
        // Only the user name and URL are logged; the password is left out.
        LogData renewTokenLog = new LogData();
        renewTokenLog.add("userName", userName);
        renewTokenLog.add("serverUrl", serverUrl);
        Log.i(TAG, "Renew Token " + renewTokenLog.toString());

        // Calls serverLogin directly instead of through a task, using the given URL and
        // certificate flag rather than m_preferredEndpoint.
        m_connector.setServerURL(serverUrl);
        m_connector.setIsUntrustedCertificate(isUntrusted);
        Context context = m_connector.getContext();
        String deviceIdentifier = DeviceIdentifier.getDeviceIdentifier(context);
        ServerLoginResponse response = m_connector.serverLogin(userName, password, deviceIdentifier, "CHAT");

        // A null response is reported as NO_INTERNET_AVAILABLE, and null is returned.
        if (response == null) {
            if (m_callbacks != null) {
                m_callbacks.onAuthenticationFailed(BaseResponseCode.NO_INTERNET_AVAILABLE);
            }
            return null;
        }

        // Check if we have an error
        if (response.getError() == null) {
            return response;
        }

        BaseResponseCode code = response.getError().getCode();

        if (m_callbacks == null) {
            return response;
        }

        // Only these two error codes trigger onAuthenticationFailed. Any other error is returned
        // to the caller without a callback.
        switch (code) {
            case SERVER_LOGIN_CREDENTIALS_INCORRECT:
                m_callbacks.onAuthenticationFailed(code);
                break;
            case SERVER_LOGIN_REMOTE_ACCESS_DEACTIVATED:
                m_callbacks.onAuthenticationFailed(code);
                break;
            default:
                break;
        }

        return response;
    }

    /**
     * Get the server url
     *
     * @return The server url
     */
    public String getServerURL() {
        // Requires canConnect() to be true; with no endpoint, dereferencing null throws.
        return m_preferredEndpoint.getServer();
    }

    /**
     * Get whether the server url is unsecured
     *
     * @return Whether the server url is unsecured
     */
    public boolean getIsUntrustedCertificate() {
        // Same precondition as getServerURL. The value is the certificate choice recorded by the
        // last CheckSslConnectionTask.
        return m_preferredEndpoint.isSelfSigned();
    }

    /**
     * True if the server could be verified and connection is possible
     *
     * @return True if the server could be verified and connection is possible
     */
    public boolean canConnect() {
        // True once a probe has stored an endpoint, even before the SSL check has finished.
        return m_preferredEndpoint != null;
    }

    /**
     * Set the current api version for the senders connector
     *
     * @param apiVersion The api version which should be used
     */
    public void setAPIVersion(APIVersions apiVersion) {
        m_connector.setCurrentAPIVersion(apiVersion);
    }

    /**
     * Set the current vIntern which should be used in future communications
     *
     * @param vIntern The vIntern which should be used
     */
    public void setVIntern(int vIntern) {
        m_connector.setCurrentVIntern(vIntern);
    }

    /**
     * AsyncTask to handle the server communication. The BaseConnector from Android_Libs is used for this
     */
    static class ConnectTask extends AsyncTask<String, String, Void> {

        /**
         * Login task. It copies callbacks, connector and endpoint from the manager when it is
         * constructed.
         */
        private AuthCallbacks m_callbacks;
        private BaseConnector m_connector;

        private WebBoxEndpoint m_preferredEndpoint;

        ConnectTask(AuthManager authManager) {
            m_callbacks = authManager.m_callbacks;
            m_connector = authManager.m_connector;
            m_preferredEndpoint = authManager.m_preferredEndpoint;
        }

        @Override
        protected Void doInBackground(String... credentials) {
            // Expects exactly two strings, user name then password; fewer throw
            // ArrayIndexOutOfBoundsException.
            String userName = credentials[0];
            String password = credentials[1];

            if (m_preferredEndpoint == null) {
                return null;
            }

            // Loads the endpoint's negotiated version, vIntern, URL and certificate flag into the
            // shared connector before logging in.
            m_connector.setCurrentAPIVersion(m_preferredEndpoint.getAPIVersion());
            m_connector.setCurrentVIntern(m_preferredEndpoint.getVIntern());
            m_connector.setServerURL(m_preferredEndpoint.getServer());
            m_connector.setIsUntrustedCertificate(m_preferredEndpoint.isSelfSigned());

            Context context = m_connector.getContext();

            String deviceIdentifier = DeviceIdentifier.getDeviceIdentifier(context);

            LogData log = new LogData();
            log.add("userName", userName);
            Log.i(TAG, "Login User " + log.toString());

            // The auth type sent is always "CHAT", together with this device's identifier.
            ServerLoginResponse response = m_connector.serverLogin(userName, password, deviceIdentifier, "CHAT");

            if (response == null) {
                if (m_callbacks == null) {
                    return null;
                }

                m_callbacks.onAuthenticationFailed(BaseResponseCode.NO_INTERNET_AVAILABLE);
                return null;
            }

            // Check if we have an error
            if (response.getError() == null) {
                if (m_callbacks == null) {
                    return null;
                }

                // The user id stays null if the response has no user; the server description is
                // passed on as JSON.
                String userId = null;
                if (response.getUser() != null) {
                    userId = response.getUser().getId();
                }
                m_callbacks.onAuthenticationSucceed(userName, password, response.getAccessToken(), userId, response.getServer().toJSON());
                return null;
            }

            BaseResponseCode code = response.getError().getCode();

            if (m_callbacks != null) {
                // Three login errors become onAuthenticationFailed, an untrusted certificate
                // becomes onSSLUntrusted(true), and any other code produces no callback.
                switch (code) {
                    case SERVER_LOGIN_CREDENTIALS_INCORRECT:
                        m_callbacks.onAuthenticationFailed(code);
                        break;
                    case SERVER_LOGIN_REMOTE_ACCESS_DEACTIVATED:
                        m_callbacks.onAuthenticationFailed(code);
                        break;
                    case SERVER_LOGIN_CHALLENGE_NOT_SAME_CONNECTION:
                        m_callbacks.onAuthenticationFailed(code);
                        break;
                    case CERTIFICATE_UNTRUSTED:
                        m_callbacks.onSSLUntrusted(true);
                        break;
                    default:
                        break;
                }
            }

            return null;

        }
    }

    /**
     * AsyncTask to handle the server communication. The BaseConnector from Android_Libs is used for this
     */
    static class CheckSslConnectionTask extends AsyncTask<Boolean, String, Void> {

        /**
         * Task that re-queries server info using a chosen certificate policy, and records the
         * server's API version on the endpoint.
         */
        private AuthCallbacks m_callbacks;
        private BaseConnector m_connector;

        private WebBoxEndpoint m_preferredEndpoint;

        private AuthManager m_authManager;

        CheckSslConnectionTask(AuthManager authManager) {
            m_callbacks = authManager.m_callbacks;
            m_connector = authManager.m_connector;
            m_preferredEndpoint = authManager.m_preferredEndpoint;
            m_authManager = authManager;
        }

        @Override
        protected Void doInBackground(Boolean... params) {
            // params[0] is allowCert and params[1] is isPortCheck, in the order checkSSLConnection
            // passes them.
            boolean isUntrustedCert = params[0];
            boolean fallbackForNonSSL = params[1];

            if (m_preferredEndpoint == null) {
                return null;
            }

            m_connector.setCurrentAPIVersion(m_preferredEndpoint.getAPIVersion());
            m_connector.setCurrentVIntern(m_preferredEndpoint.getVIntern());
            m_connector.setIsUntrustedCertificate(isUntrustedCert);
            // Stores the certificate choice on the endpoint, so a later ConnectTask and
            // getIsUntrustedCertificate use the same policy.
            m_preferredEndpoint.setIsSelfSigned(isUntrustedCert);
            m_connector.setServerURL(m_preferredEndpoint.getServer());
            // Uses the getServerInfo overload without an argument, unlike the probes, which pass
            // 1000.
            ServerInfoResponse serverInfoResponse = m_connector.getServerInfo();

            // No response means the server was not reached; no host is passed.
            if (serverInfoResponse == null) {
                if (m_callbacks != null) {
                    m_callbacks.onServerNotReached(null);
                }
                return null;
            }

            // Check for errors
            if (serverInfoResponse.getError() != null) {
                // Error outcomes: an untrusted certificate gives onSSLUntrusted(true); any other
                // error gives onSSLUntrusted(false) when isPortCheck is set, and otherwise drops
                // the endpoint and gives onServerNotReached(null).
                if (serverInfoResponse.getError().getCode() != BaseResponseCode.CERTIFICATE_UNTRUSTED) {
                    if (!fallbackForNonSSL) {
                        // Clears only this task's reference; the manager's m_preferredEndpoint is
                        // not changed here.
                        m_preferredEndpoint = null;
                    }
                    if (fallbackForNonSSL && m_callbacks != null) {
                        m_callbacks.onSSLUntrusted(false);
                        return null;
                    }
                    if (m_callbacks != null) {
                        m_callbacks.onServerNotReached(null);
                        return null;
                    }
                } else if (m_callbacks != null) {
                    m_callbacks.onSSLUntrusted(true);
                }
                return null;
            }

            Server serverInfo = serverInfoResponse.getServer();

            // A response without server data is still reported as available; the version and
            // vIntern are left unchanged.
            if (serverInfo == null) {
                if (m_callbacks != null) {
                    m_callbacks.onServerAvailable();
                }
                return null;
            }

            if (m_preferredEndpoint == null) {
                if (m_callbacks != null) {
                    m_callbacks.onServerAvailable();
                }
                return null;
            }

            // The server reports a 1-based version, so 1 maps to index 0. A report of 0 gives -1,
            // and any value above the number of constants is out of range; both are clamped to the
            // last constant.
            int apiVersion = serverInfo.getAPIVersion() - 1;

            // Unknown versions fall back to the newest known one
            if (apiVersion < 0 || APIVersions.values().length <= apiVersion) {
                apiVersion = APIVersions.values().length - 1;
            }

            m_preferredEndpoint.setAPIVersion(APIVersions.values()[apiVersion]);
            m_preferredEndpoint.setVIntern(serverInfo.getVIntern());

            if (m_callbacks != null) {
                m_callbacks.onServerAvailable();
            }

            return null;
        }
    }

    /**
     * AsyncTask to handle the server communication. The BaseConnector from Android_Libs is used for this
     */
    static class VerifyServersTask extends AsyncTask<WebBoxEndpoint, String, Void> {

        /**
         * List shared with every child probe, so whichever probe finishes first can cancel its
         * siblings.
         */
        private ArrayList<VerifyServerTask> m_verifyServerTasks;
        private AuthManager m_authManager;
        private boolean m_onlyOnePort;

        VerifyServersTask(AuthManager authManager, boolean onlyOnePort) {
            m_authManager = authManager;
            m_onlyOnePort = onlyOnePort;
            m_verifyServerTasks = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(WebBoxEndpoint... webBoxEndpoints) {

            // One probe per candidate, started in array order. Under AsyncTask's default serial
            // executor they run one at a time, so earlier candidates get the first chance to win.
            for (WebBoxEndpoint webBoxEndpoint : webBoxEndpoints) {
                VerifyServerTask verifyServerTask = new VerifyServerTask(m_authManager, m_verifyServerTasks, webBoxEndpoint, m_onlyOnePort);
                m_verifyServerTasks.add(verifyServerTask);
                verifyServerTask.execute();
            }
            return null;
        }

        /**
         * AsyncTask to handle the server communication. The BaseConnector from Android_Libs is used for this
         */
        static class VerifyServerTask extends AsyncTask<Void, String, Integer> {

            /**
             * Probe result codes: 1 means this endpoint was accepted, 2 means this candidate
             * failed, and 3 means there are no callbacks.
             */
            private AuthCallbacks m_callbacks;
            private BaseConnector m_connector;
            private WebBoxEndpoint m_endpoint;
            private AuthManager m_authManager;
            private ArrayList<VerifyServerTask> m_verifyServerTasks;
            private ServerInfoResponse m_serverInfoResponse;
            private boolean m_onlyOnePort;

            VerifyServerTask(AuthManager authManager, ArrayList<VerifyServerTask> verifyServerTasks, WebBoxEndpoint webBoxEndpoint, boolean onlyOnePort) {
                m_onlyOnePort = onlyOnePort;
                m_authManager = authManager;
                m_verifyServerTasks = verifyServerTasks;
                m_callbacks = m_authManager.m_callbacks;
                m_connector = m_authManager.m_connector;
                m_endpoint = webBoxEndpoint;
            }

            @Override
            protected Integer doInBackground(Void... params) {

                // Points the shared connector at this candidate before the info request.
                m_connector.setServerURL(m_endpoint.getServer());
                m_serverInfoResponse = m_connector.getServerInfo(1000);

                if (m_serverInfoResponse == null) {
                    return 2;
                }

                // Without callbacks, the probe returns 3 so that onPostExecute stops every probe
                // at once.
                if (m_callbacks == null) {
                    return 3;
                }

                // Check for errors
                if (m_serverInfoResponse.getError() != null) {
                    return 2;
                }

                Server serverInfo = m_serverInfoResponse.getServer();

                if (serverInfo == null) {
                    return 2;
                }

                // Same 1-based version mapping and clamping as in CheckSslConnectionTask.
                int apiVersion = serverInfo.getAPIVersion() - 1;

                if (apiVersion < 0 || APIVersions.values().length <= apiVersion) {
                    apiVersion = APIVersions.values().length - 1;
                }

                m_endpoint.setAPIVersion(APIVersions.values()[apiVersion]);
                m_endpoint.setVIntern(serverInfo.getVIntern());

                // A server that answers but lists no ports counts as a failed candidate.
                if (serverInfo.getPorts() == null) {
                    return 2;
                }

                // In single-port mode, the answering candidate itself becomes the preferred
                // endpoint.
                if (m_onlyOnePort) {
                    m_authManager.m_preferredEndpoint = m_endpoint;
                    return 1;
                }

                // Splits the advertised ports into SSL and plain lists, each ordered 443, 80, 81,
                // with other ports appended in arrival order. The prio lists hold the rank of
                // every known port inserted so far.
                ArrayList<Port> portsSSL = new ArrayList<>();
                ArrayList<Integer> portsSSLPrio = new ArrayList<>();
                ArrayList<Integer> portsPrio = new ArrayList<>();
                ArrayList<Port> ports = new ArrayList<>();


                for (Port port : m_serverInfoResponse.getServer().getPorts()) {
                    if (port.isSSL()) {
                        if (port.getNumber() == 443 ) {
                            portsSSLPrio.add(1);
                            // 443 has rank 1, the highest, so it always goes to the front.
                            portsSSL.add(0, port);
                        } else if (port.getNumber() == 80) {
                            portsSSLPrio.add(2);
                            // Inserted after all ports of higher rank. For ports arriving 81, 80,
                            // 443: 81 goes to index 0, 80 goes to index 0 (no rank below 2), and
                            // 443 goes to the front, giving [443, 80, 81].
                            portsSSL.add(prioPort(2, portsSSLPrio), port);
                        } else if (port.getNumber() == 81) {
                            portsSSLPrio.add(3);
                            portsSSL.add(prioPort(3, portsSSLPrio), port);
                        } else {
                            portsSSL.add(port);
                        }
                    } else {
                        if (port.getNumber() == 443 ) {
                            portsPrio.add(1);
                            ports.add(0, port);
                        } else if (port.getNumber() == 80) {
                            portsPrio.add(2);
                            ports.add(prioPort(2, portsPrio), port);
                        } else if (port.getNumber() == 81) {
                            portsPrio.add(3);
                            ports.add(prioPort(3, portsPrio), port);
                        } else {
                            ports.add(port);
                        }
                    }
                }

                // SSL ports are tried before plain ones; the first port that answers wins.
                if (checkPortAvailable(portsSSL)) {
                    return 1;
                }

                if (checkPortAvailable(ports)) {
                    return 1;
                }

                // No advertised port answered.
                return 2;
            }

            /**
             * Counts list entries with a smaller rank number, which is the insertion index that
             * places the port after all higher-priority ports. The port's own rank, already added,
             * is not counted. Example: with [1, 3] and prio 3, the index is 1.
             */
            int prioPort(int prio, ArrayList<Integer> list) {
                int index = 0;
                for (Integer i : list) {
                    if (prio > i) {
                        index++;
                    }
                }
                return index;
            }

            /**
             * Cancels every probe still listed, then reports the raw host. This runs either when
             * the last candidate fails or at once when there are no callbacks.
             */
            void serverNotReached() {
                for (VerifyServerTask verifyServerTask : m_verifyServerTasks) {
                    verifyServerTask.cancel(true);
                }
                if (m_callbacks != null) {
                    m_callbacks.onServerNotReached(m_endpoint.getRawServer());
                }
            }

            /**
             * Re-points this probe's endpoint at each port in turn, so after a failed loop the
             * endpoint holds the last port tried.
             */
            boolean checkPortAvailable(ArrayList<Port> portsInput) {
                for (Port port : portsInput) {
                    m_endpoint.setPort(port.getNumber());
                    m_endpoint.setIsSSL(port.isSSL());

                    m_connector.setServerURL(m_endpoint.getServer());
                    m_serverInfoResponse = m_connector.getServerInfo(1000);

                    if (m_serverInfoResponse == null) {
                        continue;
                    }

                    if (m_serverInfoResponse.getError() != null) {
                        // An untrusted certificate still proves the port answers, so it is
                        // accepted; any other error moves on to the next port.
                        if (m_serverInfoResponse.getError().getCode() != BaseResponseCode.CERTIFICATE_UNTRUSTED) {
                            continue;
                        }

                        m_authManager.m_preferredEndpoint = m_endpoint;
                        return true;
                    }

                    if (m_serverInfoResponse.getServer() == null) {
                        continue;
                    }

                    m_authManager.m_preferredEndpoint = m_endpoint;
                    return true;
                }

                return false;
            }

            @Override
            protected void onPostExecute(Integer resultSuccess) {
                // Removes this probe from the shared list and counts it before the cancellation
                // check, so every finished probe is counted.
                m_verifyServerTasks.remove(this);
                m_authManager.m_webBoxCount++;

                if (isCancelled()) {
                    return;
                }

                switch (resultSuccess) {
                    case 1:
                        // Stops the remaining probes, so none of them can overwrite
                        // m_preferredEndpoint or report afterwards.
                        for (VerifyServerTask verifyServerTask : m_verifyServerTasks) {
                            verifyServerTask.cancel(true);
                        }
                        // For an SSL endpoint, a strict certificate check runs with isPortCheck
                        // set. A plain endpoint goes straight to onSSLUntrusted(false);
                        // m_callbacks is non-null here because a probe without callbacks returns
                        // 3.
                        if (m_endpoint.getIsSSL()) {
                            m_authManager.checkSSLConnection(false, true);
                        } else {
                            m_callbacks.onSSLUntrusted(false);
                        }
                        break;
                    case 2:
                        // Only the probe that brings the count up to the candidate count reports
                        // failure; with six candidates, that is the sixth to finish.
                        if (m_authManager.m_webBoxSize == m_authManager.m_webBoxCount) {
                            serverNotReached();
                        }
                        break;

                    case 3:
                        // Code 3 means there are no callbacks, so this only cancels the other
                        // probes.
                        serverNotReached();
                        break;
                }
            }

        }


    }

}
