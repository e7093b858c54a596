package model;

/** Options handed to AgentInitializer.Installer.install and kept in AppSettings.options. */
public interface AgentOptions {
}
