/*
 * Reads a single retValue from a JSON reply and turns it into a three-way code.
 */
package com.seldatix.certuniv.attend;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class getStudResult {
    private String mRetValue = null;

    public int getretValue() {
        // The match ignores case: SUCCESS gives 1, OVER gives 2, and anything else gives 0, so
        // over also yields 2.
        if(mRetValue.equalsIgnoreCase("SUCCESS")) {
            return 1;
        } else if(mRetValue.equalsIgnoreCase("OVER")) {
            return 2;
        } else {
            return 0;
        }
    }

    @JsonProperty("retValue")
    public void setretValue(String value) {
        this.mRetValue = value;
    }

}
