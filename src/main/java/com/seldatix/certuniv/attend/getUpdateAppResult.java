/*
 * Holds the retValue of a status-update reply; both status-update classes parse their responses
 * into it.
 */
package com.seldatix.certuniv.attend;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class getUpdateAppResult {
    private String mRetValue = null;

    public boolean getretValue() {
        // True for SUCCESS in any letter case, and false for any other value.
        if(mRetValue.equalsIgnoreCase("SUCCESS")) {
            return true;
        } else {
            return false;
        }
    }

    @JsonProperty("retValue")
    public void setretValue(String value) {
        this.mRetValue = value;
    }

}
