package app.observer;

import endpoint.Listener;

import agent.core.AppSettings;

public class MxdrServerConfig implements Listener {

  @Override
  public boolean isAvailable() {
    return AppSettings.license.isValid();
  }

  @Override
  public String getServerHost(boolean shouldUseImCpServer) {
    return shouldUseImCpServer
        ? "mxdr1-0.url.service.example"
        : "mxdr1-0-im.url.service.example"
    ;
  }
}
