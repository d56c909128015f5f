package com.meldevik.data;

import com.meldevik.serverconnection.ServerFormats;
import com.meldevik.serverconnection.TalkWithServer;
import com.meldevik.util.XmlHelper;

import java.security.SecureRandom;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Manages all of the information that is sent in the "login" message to
 * the server, and works with the {@link ConnectionLifeCycle}.<p>
 * A new login starts anytime the username, password or login type is
 * changed.
 */
public class LoginManager {

    private static final Logger logger = Logger.getLogger("com.meldevik.data.LoginManager");

    /**
     * Compared against username by isDemo(), so a null username is never demo.
     */
    public final String DEMO_USER_NAME = "DEMO";

    /** Returns true if the user is in demo mode. */
    public boolean isDemo() {
        return DEMO_USER_NAME.equals(username);
    }

    /** Log in using the special demo username. */
    public void logInAsDemo() {
        setUsername(DEMO_USER_NAME);
    }

    private boolean useSpecialLogin;

    /**
     * True to use the 2-step challenge/response login method, or false to use
     * the old login style which sends the username and password as plain text.
     */
    public boolean getUseSpecialLogin() {
        return useSpecialLogin;
    }

    /**
     * Only a real change restarts the login. hardReset clears the saved restart state and
     * reconnects, so the next login uses the newly chosen method.
     */
    public void setUseSpecialLogin(boolean value) {
        if (value != useSpecialLogin) {
            useSpecialLogin = value;
            hardReset();
        }
    }

    /**
     * Notified from setAccountStatus only when the status, the next payment or the oddsmaker value
     * changes.
     */
    public interface AccountCallback {
        public void onAccountStatusUpdate(LoginManager sender, AccountStatusArgs args);
    }

    public static enum AccountStatus {
        Waiting,
        Good,
        AnotherUser,
        BadUserName,
        BadPassword,
        RequirePayment,
    }
    
    /** Additional information that goes with AccountCallback. */
    public static class AccountStatusArgs {
        private AccountStatus accountStatus;
        public AccountStatus getAccountStatus() {
            return accountStatus;
        }

        public void setAccountStatus(AccountStatus accountStatus) {
            this.accountStatus = accountStatus;
        }
        
        private Date nextPayment;
        public Date getNextPayment() {
            return nextPayment;
        }

        public void setNextPayment(Date nextPayment) {
            this.nextPayment = nextPayment;
        }

        private int oddsmakerAvailable;
        public int getOddsmakerAvailable() {
            return oddsmakerAvailable;
        }

        public void setOddsmakerAvailable(int oddsmakerAvailable) {
            this.oddsmakerAvailable = oddsmakerAvailable;
        }
    }

    /**
     * Statuses without a case here, such as RequirePayment, fall back to the enum constant name.
     */
    public static class AccountStatusHelper {
        public static String english(AccountStatus accountStatus) {
            switch (accountStatus) {
                case Good:
                    return "Good.";
                case AnotherUser:
                    return "Another user had logged in to this account.";
                case BadPassword:
                    return "Bad password.  Please try again.";
                case BadUserName:
                    return "Bad username.  Please try again.";
                case Waiting:
                    return "Please wait.";
                default:
                    return accountStatus.toString();
            }
        }
    }

    /**
     * Starts null. The username and password setters set it to Waiting directly, without notifying
     * callbacks, so a later status from the server differs from Waiting and is reported.
     */
    private AccountStatus accountStatus;
    public AccountStatus getAccountStatus() {
        return accountStatus;
    }
    private Date nextPayment;
    private int oddsMakerAvailable;
    /**
     * A HashSet, so adding the same callback twice notifies it once. It accepts null, which
     * setAccountStatus skips.
     */
    HashSet<AccountCallback> accountCallbacks = new HashSet<AccountCallback>();
    /**
     * Adds a callback that is notified when the account status changes.
     * @param callback
     */
    public void addAccountCallback(AccountCallback callback) {
        accountCallbacks.add(callback);
    }
    /**
     * Removes a callback from the list.
     * @param callback
     */
    public void removeAccountCallback(AccountCallback callback) {
        accountCallbacks.remove(callback);
    }

    private String lastAlertId;

    void setLastAlertId(String value) {
        lastAlertId = value;
    }

    /**
     * Starts a login from scratch. Clearing lastAlertId, restartKey and sequence means the next
     * login message sends none of them. The status is chosen before softReset so the connection
     * that follows sees it. It is Full only when both username and password are non-null and None
     * otherwise, and onConnect sends a login only while the status is Full.
     */
    public void hardReset() {
        lastAlertId = null;
        restartKey = null;
        sequence = null;
        if (null != username && null != password)
            connectionLifeCycle.setStatus(ConnectionLifeCycle.ConnectionStatus.Full);
        else
            connectionLifeCycle.setStatus(ConnectionLifeCycle.ConnectionStatus.None);
        connectionLifeCycle.softReset("hardReset()");
    }

    /**
     * This is usually the user's account id.
     */
    private volatile String username;

    /**
     * This is usually the user's account id.
     */
    public String getUsername() {
        return username;
    }

    /**
     * This is usually the user's account id.
     * @param value
     */
    public void setUsername(String value) {
        // Null-safe comparison. Setting the same value again does nothing, so no reconnect
        // happens.
        if (username==null ? value!=null : !username.equals(value)) {
            username = value;
            accountStatus = AccountStatus.Waiting;
            hardReset();
        }
    }
    /**
     * This is the user's password for the account id, stored as plain text.
     */
    private volatile String password = "";

    /**
     * This is the user's password for the account id, stored as plain text.
     */
    public String getPassword() {
        return password;
    }

    /**
     * This is the user's password for the account id, stored as plain text.
     * @param value
     */
    public void setPassword(String value) {
        // Same rule as setUsername. The field starts as an empty string, not null, so setting only
        // a username is enough for hardReset to choose Full.
        if (password == null ? value != null : !password.equals(value)) {
            password = value;
            accountStatus = AccountStatus.Waiting;
            hardReset();
        }
    }
    private String restartKey;
    private String sequence;
    private volatile String vendorId = "";
    private TalkWithServer serverConnection;
    private static final String BASE_VENDOR_ID = "Java Broker";

    /**
     * Normally, this should be left blank.
     */
    public String getVendorId() {
        return vendorId;
    }

    /**
     * Normally, this should be left blank.
     * @param value
     */
    public void setVendorId(String value) {
        // Unlike the other setters, this keeps the restart state and the connection status and
        // only reconnects, so the next login carries the new vendor id.
        if (vendorId == null ? value != null : !vendorId.equals(value)) {
            vendorId = value;
            connectionLifeCycle.softReset("setVendorId()");
        }
    }

    LoginManager(ConnectionLifeCycle connectionLifeCycle) {
        this.connectionLifeCycle = connectionLifeCycle;
        // Every new connection goes through onConnect, which sends the login.
        connectionLifeCycle.addConnectionCallback(new ConnectionLifeCycle.ConnectionCallback() {
                @Override
                public void onConnection(ConnectionLifeCycle sender, TalkWithServer serverConnection) {
                    onConnect(sender, serverConnection);
                }
            }
        );
    }

    /** Erase the username and password. */
    public void logOut() {
        // Only clears the two fields; no reset runs here. The status changes at the next
        // hardReset, which then chooses None because both are null.
        username = password = null;
    }

    private void onConnect(ConnectionLifeCycle sender, TalkWithServer serverConnection) {
        // Connections made while the status is not Full get no login. The connection is kept so
        // that later replies can send confirm_login and special_login_verify on it.
        if (sender.getStatus() != ConnectionLifeCycle.ConnectionStatus.Full)
            return;
        this.serverConnection = serverConnection;
        if (useSpecialLogin) {
            sendSpecialLoginMessage();
        } else {
            sendNormalLoginMessage();
        }
    }

    /**
     * One shared listener, so replies to both login styles end up in accountStatusResponse.
     */
    private final TalkWithServer.IResponseListener accountStatusResponseWrapper =
            new TalkWithServer.IResponseListener() {

                @Override
                public void onResponse(byte[] body, Object clientId) {
                    accountStatusResponse(body, clientId);
                }
            };

    /**
     * Handles sending the old style log in message, where the user name and
     * password are transmitted in plain text.
     */
    private void sendNormalLoginMessage() {
        String calculatedVendorId;
        // An empty or null vendorId sends BASE_VENDOR_ID alone. Otherwise the two are joined, e.g.
        // "abc" gives "Java Broker: abc".
        if ("".equals(vendorId) || null == vendorId) {
            calculatedVendorId = BASE_VENDOR_ID;
        } else {
            calculatedVendorId = BASE_VENDOR_ID + ": " + vendorId;
        }

        // restart_after, restart_key and sequence are null after hardReset. Otherwise they hold
        // the values from the last RESTART element.
        serverConnection.sendMessage(
                TalkWithServer.createMessage(
                        "command", "login",
                        "username", username,
                        "password", password,
                        "vendor_id", calculatedVendorId,
                        "unique_id", "Java",
                        "restart_after", lastAlertId,
                        "restart_key", restartKey,
                        "sequence", sequence
                ), accountStatusResponseWrapper,
                true);
    }

    private String loginType = LOGIN_TYPE_ETRADE_LIVE;

    /**
     * The value which will be sent as the "special_login_type" in the
     * special_login message.  This is only used when useSpecialLogin is true.
     * See the LOGIN_TYPE_* constants for valid values.  Setting this starts
     * a new login.
     */
    public String getLoginType() {
        return loginType;
    }

    /**
     * Always restarts the login, even when the value is unchanged, unlike the other setters.
     */
    public void setLoginType(String loginType) {
        this.loginType = loginType;
        hardReset();
    }

    /** Normal live login. */
    public static final String LOGIN_TYPE_ETRADE_LIVE = "ET";
    /** Used for testing and debugging. */
    public static final String LOGIN_TYPE_TEST = "test";

    /**
     * Kept between the two steps so the server's reply can be checked. Each new special login
     * replaces it, so a reply is always checked against the newest challenge.
     */
    private String clientChallenge;

    /**
     * This sends the special log in message.  This is the 2-step process
     * where you first send "special_login" with the username and a client
     * challenge, and then once you receive a server response, you use
     * "special_login_verify" with your response to the server's challenge.
     */
    private void sendSpecialLoginMessage() {
        // Only the username, login type and a fresh challenge go out here. Neither special login
        // message includes the password.
        logger.info("Start special login as “" + username + "”");
        clientChallenge = generateClientChallenge();
        Map<String, byte[]> msg = TalkWithServer.createMessage(
                "command", "special_login",
                "special_username", username,
                "special_login_type", loginType,
                "client_challenge", clientChallenge);

        TalkWithServer.IResponseListener listener = new TalkWithServer.IResponseListener() {
            @Override
            public void onResponse(byte[] body, Object clientId) {
                onSpecialLoginResponse(body);
            }
        };
        serverConnection.sendMessage(msg, listener, false);
    }

    /**
     * Called when we receive a response from the server to the initial
     * special_login message.  If the server answered our challenge correctly
     * we send back a special_login_verify with our response to the server's
     * challenge.
     */
    void onSpecialLoginResponse(byte[] body) {
        // A null body is ignored without a reset. Every other failure drops the connection through
        // softReset and sends no verify message: a missing VERIFY element, a wrong server
        // response, or a RuntimeException while parsing.
        if (null != body) {
            try {
                Element response = XmlHelper.get(body);
                Element statusNode = XmlHelper.getChildElement(response, "VERIFY");
                if (null == statusNode) {
                    logger.warn("invalid XML from server, onSpecialLoginResponse()");
                    connectionLifeCycle.softReset("failure in onSpecialLoginResponse()");
                    return;
                }
                String serverChallenge = XmlHelper.getStringAttribute(statusNode, "CHALLENGE", "");
                String serverResponse = XmlHelper.getStringAttribute(statusNode, "RESPONSE", "");
                String expectedServerResponse = makeServerResponse(clientChallenge);
                // Case is ignored because the expected value is lowercase hex and the server's may
                // not be.
                boolean isEqual = expectedServerResponse.compareToIgnoreCase(serverResponse) == 0;
                if (isEqual) {
                    // The server is for real.  Go ahead and log in.
                    String clientResponse = makeClientResponse(serverChallenge);
                    // Unlike sendNormalLoginMessage, vendor_id is sent as stored, without
                    // BASE_VENDOR_ID.
                    Map<String, byte[]> msg = TalkWithServer.createMessage(
                            "command", "special_login_verify",
                            "response", clientResponse,
                            "vendor_id", vendorId,
                            "restart_after", lastAlertId,
                            "restart_key", restartKey,
                            "sequence", sequence);
                    serverConnection.sendMessage(msg, accountStatusResponseWrapper, true);
                } else {
                    // The server did not answer our challenge correctly.
                    logger.warn("invalid security response from server, onSpecialLoginResponse()");
                    connectionLifeCycle.softReset("failure in onSpecialLoginResponse()");
                }
            } catch (RuntimeException ex) {
                logger.warn("error parsing login message, onSpecialLoginResponse()", ex);
                connectionLifeCycle.softReset("failure in onSpecialLoginResponse()");
            }
        }
    }

    private String getClientToServerPassword() {
        // The secret depends on loginType. An unrecognised type logs a warning on every call.
        if (LOGIN_TYPE_ETRADE_LIVE.equals(loginType)) {
            return "CLIENT_TO_SERVER_SECRET";
        } else if (LOGIN_TYPE_TEST.equals(loginType)) {
            return "TEST_CLIENT_TO_SERVER_SECRET";
        } else {
            logger.warn("Unknown login type!");
            return "unknown";
        }
    }

    private String getServerToClientPassword() {
        if (LOGIN_TYPE_ETRADE_LIVE.equals(loginType)) {
            return "SERVER_TO_CLIENT_SECRET";
        } else if (LOGIN_TYPE_TEST.equals(loginType)) {
            return "TEST_SERVER_TO_CLIENT_SECRET";
        } else {
            logger.warn("Unknown login type!");
            return "unknown";
        }

    }
    /**
     * Different prefixes per direction make the two hashes differ even if the server sends back
     * the same challenge the client chose.
     */
    private static final String TO_SERVER = "toserver:";
    private static final String FROM_SERVER = "fromserver:";
    private static final String COLON = ":";

    /**
     * Make the response that the server should give to the client's
     * challenge, to prove that the server is not an imposter.
     * @param challenge The client's challenge to the server.
     * generateClientChallenge() can create these.
     * @return The client_challenge hashed along with the shared secret word.
     */
    private String makeServerResponse(String challenge) {
        // MD5 of TO_SERVER, the challenge, a colon and the client-to-server secret. For example,
        // challenge "ab" hashes "toserver:ab:" followed by the secret, giving 32 lowercase hex
        // characters.
        String result = getMD5HashString(TO_SERVER + challenge + COLON + getClientToServerPassword());
        return result;
    }

    /**
     * Make the correct response to the server's challenge to prove to
     * the server that we know the shared secret word.
     */
    private String makeClientResponse(String challenge) {
        String result = getMD5HashString(FROM_SERVER + challenge + COLON + getServerToClientPassword());
        return result;
    }

    private static final SecureRandom challengeRandom = new SecureRandom();

    /**
     * Generate a value that you can use as a "client_challenge" to
     * the special_login command.
     * @return Lowercase, hexadecimal string of 16 random bytes.
     */
    private String generateClientChallenge() {
        // 16 bytes give a 32-character hex challenge.
        byte[] bytes = new byte[16];
        challengeRandom.nextBytes(bytes);
        return bytesToHex(bytes);
    }

    /**
     * Convert the input string to a MD5 hash of that string, hexadecimal, all lowercase.
     * @param value The input string.
     * @return Lowercase, hexadecimal, MD5 hash of the input string.
     */
    private static String getMD5HashString(String value) {
        // Returns an empty string if MD5 is unavailable. Every Java platform is required to
        // provide MD5.
        String result = "";
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            // A fixed charset keeps the hash independent of the platform default encoding.
            byte[] bytes = value.getBytes(TalkWithServer.UTF8);
            md.update(bytes);
            bytes = md.digest();
            result = bytesToHex(bytes);
        } catch (java.security.NoSuchAlgorithmException ex) {
            logger.error("Unable to encode log in string.", ex);
        }
        return result;
    }

    /**
     * Create a lowercase hexadecimal string representation of the
     * input bytes.
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (Byte b : bytes) {
            // Masking turns a signed byte into 0..255, e.g. -1 becomes 255, written "ff". Values
            // below 16 get a leading zero, e.g. 10 becomes "0a", so each byte is always two
            // characters.
            int number = b.intValue() & 0xff;
            if (number < 16) {
                result = result.append('0');
            }
            result = result.append(Integer.toHexString(number));
        }
        return result.toString();
    }

    /**
     * Sets the login status for the user.
     * @param newDisposition The new login status.
     */
    private void setAccountStatus(LoginManager.AccountStatus newDisposition) {
        setAccountStatus(newDisposition, null);
    }

    /**
     * Sets the login status for the user, along with the date of the
     * next payment.
     * @param newDisposition The new login status.
     * @param newNextPayment The date of the next payment.
     */
    private void setAccountStatus(LoginManager.AccountStatus newDisposition, Date newNextPayment) {
        setAccountStatus(newDisposition, newNextPayment, 0);
    }

    /**
     * Sets the login status for the user, along with the date of the
     * next payment, along with the OddsMaker status.
     * @param newDisposition The new login status.
     * @param newNextPayment The date of the next payment.
     * @param newOddsMaker The OddsMaker status.
     */
    private void setAccountStatus(LoginManager.AccountStatus newDisposition, Date newNextPayment, int newOddsMaker) {
        // Callbacks run only when something changed. Dates are compared by reference, so a new
        // Date with the same time still counts as a change. Each callback gets its own args
        // object, and an exception from one callback is swallowed so the rest still run.
        if (newDisposition != accountStatus || newNextPayment != nextPayment || newOddsMaker != oddsMakerAvailable) {
            accountStatus = newDisposition;
            nextPayment = newNextPayment;
            oddsMakerAvailable = newOddsMaker;
            for (AccountCallback callback : accountCallbacks) {
                if (null == callback)
                    continue;
                try {
                    AccountStatusArgs args = new AccountStatusArgs();
                    args.setAccountStatus(accountStatus);
                    args.setNextPayment(nextPayment);
                    args.setOddsmakerAvailable(oddsMakerAvailable);
                    callback.onAccountStatusUpdate(this, args);
                } catch (Exception alsoUnused) {
                    // Not much we can do about it here.
                }
            }

        }
    }

    private void checkAccountStatus(Element root) {
        // Only "good" passes on NEXT_PAYMENT and ODDSMAKER; the other states reset them to null
        // and 0. An unknown or missing STATE leaves the status unchanged.
        Element statusNode = XmlHelper.findElement(root, "ACCOUNT_STATUS");
        if (statusNode != null) {
            // Account status
            Date nextPaymentDate =
                    ServerFormats.fromTimeT(
                    XmlHelper.getIntAttribute(statusNode, "NEXT_PAYMENT", 0));
            int oddsMaker = XmlHelper.getIntAttribute(statusNode, "ODDSMAKER", 0);
            String statusFromServer = XmlHelper.getStringAttribute(statusNode, "STATE", "");
            if ("bad username".equals(statusFromServer)) {
                setAccountStatus(LoginManager.AccountStatus.BadUserName);
            } else if ("bad password".equals(statusFromServer)) {
                setAccountStatus(LoginManager.AccountStatus.BadPassword);
            } else if ("require payment".equals(statusFromServer)) {
                setAccountStatus(LoginManager.AccountStatus.RequirePayment);
            } else if ("another user".equals(statusFromServer)) {
                setAccountStatus(LoginManager.AccountStatus.AnotherUser);
            } else if ("good".equals(statusFromServer)) {
                setAccountStatus(LoginManager.AccountStatus.Good, nextPaymentDate, oddsMaker);
            }
        }
    }

    /**
     * Check the <RESTART> child for information we need to remember in the
     * future.
     * @param root
     */
    private void checkStartupInformation(Element root) {
        Element restartNode = XmlHelper.findElement(root, "RESTART");
        if (restartNode != null) {
            // Each attribute defaults to the current value, so a RESTART element missing one keeps
            // what was stored before.
            lastAlertId =
                    XmlHelper.getStringAttribute(restartNode, "LAST_ID", lastAlertId);
            restartKey =
                    XmlHelper.getStringAttribute(restartNode, "KEY", restartKey);
            sequence =
                    XmlHelper.getStringAttribute(restartNode, "SEQUENCE", sequence);
            // An empty LAST_ID or KEY skips confirm_login.
            if ("".equals(lastAlertId) || "".equals(restartKey))
                return;
            serverConnection.sendMessage(TalkWithServer.createMessage(
                    "command", "confirm_login",
                    "key", restartKey));
        }
    }

    /**
     * This is the message handler for account status messages.
     * @param body An XML message that contains account status.
     */
    private void accountStatusResponse(byte[] body, Object ignored) {
        // Bodies that do not parse are ignored.
        Element message = XmlHelper.get(body);
        if (message == null)
            return;

        // Account status and restart information are stored first, so they are kept even when this
        // same message disconnects the client.
        checkAccountStatus(message);
        checkStartupInformation(message);

        Element status = XmlHelper.findElement(message, "STATUS");
        if (XmlHelper.getBooleanAttribute(status, "DISCONNECT_FOR_GOOD", false)) {
            // None keeps later connections from sending a login or pings, since onConnect and
            // PingManager act only while the status is Full. The calls that follow set a status
            // text, preferring the server's TI-ErrorMsg.
            connectionLifeCycle.setStatus(ConnectionLifeCycle.ConnectionStatus.None);
            String errorMessage = XmlHelper.getStringAttribute(status, "TI-ErrorMsg", "");
            if (!"".equals(errorMessage)) {
                connectionLifeCycle.setStatus("Message from server:  " + errorMessage, true);
            } else {
                connectionLifeCycle.setStatus("Disconnected by server", true);
            }
        } else if (XmlHelper.getBooleanAttribute(status, "GRACEFUL_RESTART", false)) {
            // A graceful restart keeps lastAlertId, restartKey and sequence, so the next login
            // sends them back.
            connectionLifeCycle.softReset("requested by server");
        }
    }

    private final ConnectionLifeCycle connectionLifeCycle;
}
