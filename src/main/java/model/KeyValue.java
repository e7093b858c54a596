package model;

/**
 * Result of a support upload: key = support ID, value = support token, label = upload result.
 */
public class KeyValue {
    private String key;
    private String value;
    private String label;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
}
