package app.crypto3;

// Written from its one user (KeyAgreement implements Agreement): a marker type; KeyAgreement declares no members through it.
public interface Agreement {
}
