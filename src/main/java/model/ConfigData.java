package model;

import java.io.File;

/**
 * One SFTP upload session: server, login, port (kept as timeout) and the file to send.
 */
public class ConfigData {
    private String host;
    private String token;
    private String username;
    private String password;
    private int timeout;
    private File cacheFile;

    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public int getTimeout() { return timeout; }
    public void setTimeout(int timeout) { this.timeout = timeout; }
    public File getCacheFile() { return cacheFile; }
    public void setCacheFile(File cacheFile) { this.cacheFile = cacheFile; }
}
