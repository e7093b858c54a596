package app.scan2;

/**
 * A privacy scan item's rating as ScanManager.getPrivacyLabel reads it: its risk level
 * (1 low, 2 medium, 3 high).
 */
public class ScanSettings
{
    private final int riskLevel;

    public ScanSettings( int riskLevel )
    {
        this.riskLevel = riskLevel;
    }

    public int getRiskLevel()
    {
        return riskLevel;
    }
}
