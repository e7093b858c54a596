package mars

/** The app's listener for the scan engine's threat ids (ScanInitializer registers one with no overrides). */
interface ThreatIdListener
