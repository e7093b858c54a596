package model;

/**
 * The product's licence/enrollment state (AppSettings.sLicenseManager). Each product
 * implementation answers from its own enrollment; nothing here has a default.
 */
public interface StatusProvider {
    /** Enrolled with a licence in force. */
    boolean isValid();

    /** The licence has not expired. */
    boolean isActive();

    boolean isLicensed();

    boolean isActivated();
}
