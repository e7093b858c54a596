/*
 * Uploads one cached file over SFTP into a folder named after the configured user. upload reads
 * the config set through setConfig, connects, changes into that folder (creating it if the first
 * cd fails), puts the file there and always disconnects at the end. The sftp field is the state
 * they share: connect sets it, the directory and upload steps use it, and disconnect2 clears it,
 * so connect must succeed before the others run. A null config makes upload fail inside its try
 * block and return false.
 */
package net.seltara;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.pelsavio.tmmssuite.zenvoria.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import model.ConfigData;

import zenvoria.TagUtil;

public class SftpUploader {
  public final String logTag = TagUtil.tagFor(SftpUploader.class);
  public ConfigData config;
  public ChannelSftp sftp;
  /**
   * Socket timeout in milliseconds, given to every session; the config timeout value is not used
   * for this.
   */
  public final int timeoutMs = 30000;
  public int requestId = 1;

  public boolean upload() {
    try {
      ConfigData config = getConfig();
      // Arguments go by position: password, token and timeout become connect's pwd, username and
      // port.
      if (!connect(config.getHost(), config.getPassword(),
          config.getToken(), config.getTimeout()
      )) {
        return false;
      }
      // Any failure returns false, and finally still disconnects on every return path.
      if (!changeDirectory("/" + config.getUsername())) {
        return false;
      }
      File file = config.getCacheFile();
      if (file == null) {
        return false;
      }
      if (!uploadFile(file, config.getUsername())) {
        LogUtil.log(logTag, "uploadFile failure.");
        return false;
      }
      LogUtil.log(logTag, "uploadFile successful.");
    } catch (Exception ex) {
      ex.printStackTrace();
      return false;
    } finally {
      disconnect2();
    }
    return true;
  }

  public final boolean connect(String host, String pwd, String username, int port) {
    try {
      if (sftp != null) {
        LogUtil.log(logTag, "sftp is not null");
      }
      JSch jsch = new JSch();
      jsch.getSession(pwd, host, port);
      Session session = null;
      // JSch takes the user, host and port here and the password on the next call, so the pwd
      // argument acts as the login name and the username argument as the password.
      session = jsch.getSession(pwd, host, port);
      session.setTimeout(timeoutMs);
      LogUtil.log(logTag, "Session created.");
      session.setPassword(username);
      Properties config = new Properties();
      config.put("StrictHostKeyChecking", "no");
      session.setConfig(config);
      session.connect();
      LogUtil.log(logTag, "Session connected.");
      LogUtil.log(logTag, "Opening Channel.");
      Channel channel = session.openChannel("sftp");
      channel.connect();
      sftp = (ChannelSftp) channel;
      LogUtil.log(logTag, "Connected to SFTP server.");
      return true;
    } catch (Exception ex) {
      ex.printStackTrace();
      return false;
    }
  }

  public final void disconnect2() {
    LogUtil.log(logTag, "SFTP disconnect..");
    try {
      if (sftp != null) {
        // The session is closed first, then the channel if it is still connected.
        sftp.getSession().disconnect();
        if (sftp.isConnected()) {
          sftp.disconnect();
        }
        sftp.exit();
      }
      // Cleared so that the next connect starts fresh; a throw in the steps above skips this reset
      // and leaves sftp set.
      sftp = null;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public final boolean changeDirectory(String username) {
    try {
      LogUtil.log(logTag, "cd to .." + username);
      sftp.cd(username);
      return true;
    } catch (SftpException ex) {
      ex.printStackTrace();
      // A non-SFTP error, such as a null sftp, is not caught here and reaches upload's catch
      // instead.
      if (createFolder(username)) {
        try {
          sendCdRequest(username);
          LogUtil.log(logTag, "after create then cd to ..");
          return true;
        } catch (Exception ex2) {
          ex2.printStackTrace();
          return false;
        }
      }
      return false;
    }
  }

  public final boolean createFolder(String username) {
    try {
      LogUtil.log(logTag, "createFolder:" + username);
      sftp.mkdir(username);
      return true;
    } catch (Exception ex) {
      ex.printStackTrace();
      // Returns true on both paths, so a failed mkdir, for example on an existing folder, still
      // leads to the second cd.
      return true;
    }
  }

  // cd into the folder just created, through ChannelSftp's public API (Buffer/Packet/Session.write
  // are package-private in JSch).
  public final void sendCdRequest(String tokenPath) {
    LogUtil.log(logTag, "native cd to... " + tokenPath);
    try {
      sftp.cd(tokenPath);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public final boolean uploadFile(File cacheFile, String username) {
    LogUtil.log(logTag, "uploadFile: /" + username + "/" + cacheFile.getName());
    FileInputStream in = null;
    try {
      in = new FileInputStream(cacheFile);
      // The target path is absolute, e.g. user u1 and file log.zip go to /u1/log.zip, whatever the
      // current directory is.
      sftp.put(in, "/" + username + "/" + cacheFile.getName());
    } catch (Exception ex) {
      ex.printStackTrace();
      return false;
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }
    return true;
  }

  public ConfigData getConfig() {
    return config;
  }

  public void setConfig(ConfigData config) {
    this.config = config;
  }
}
