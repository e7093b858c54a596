/*
 * Inactivity setting: enable is a boxed Boolean that stays null if never set, and timeout defaults
 * to 0.
 */
package com.pelsavio.tmws.android.agent.model;

public class InactiveConfigResponse {

    public Boolean enable;
    public int timeout;

}
