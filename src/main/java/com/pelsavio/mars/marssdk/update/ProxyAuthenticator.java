package com.pelsavio.mars.marssdk.update;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Objects;

/**
 * Answers the proxy's credential challenge for one proxy host and port (HttpGet installs it as
 * the default Authenticator). authCount counts the answers given; HttpGet resets it, and after
 * MAX_AUTH answers in a row the challenge is refused so bad credentials do not loop.
 */
public class ProxyAuthenticator extends Authenticator {
    private static final int MAX_AUTH = 3;

    private String host;
    private int port;
    private String user;
    private String password;
    public int authCount = 0;

    public ProxyAuthenticator(String host, int port, String user, String password) {
        setAuth(host, port, user, password);
    }

    public void setAuth(String host, int port, String user, String password) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        if (getRequestorType() != RequestorType.PROXY || user == null
                || !Objects.equals(host, getRequestingHost()) || port != getRequestingPort()
                || authCount >= MAX_AUTH) {
            return null;
        }
        authCount++;
        return new PasswordAuthentication(user, password == null ? new char[0] : password.toCharArray());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProxyAuthenticator)) return false;
        ProxyAuthenticator a = (ProxyAuthenticator) o;
        return port == a.port && Objects.equals(host, a.host) && Objects.equals(user, a.user)
                && Objects.equals(password, a.password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, port, user, password);
    }
}
