/*
 * Mutable holder for a report's title, big-integer number, owner, tag and count, with one setter
 * per field.
 */
package app.model;

import java.math.BigInteger;

public class Report {

    public String title;

    public BigInteger number;

    public String owner;

    public String tag;

    public int count;


    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setNumber(BigInteger number) {
        this.number = number;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String toString() {
        // Only title, owner and tag appear, as title@owner#tag, and an unset field prints as
        // "null"; number and count are left out.
        return title + "@" + owner + "#" + tag;
    }
}
