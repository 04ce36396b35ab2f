/*
 * Holds a result text and a retValue read from a JSON reply by Jackson through the annotated
 * setters, ignoring any other keys.
 */
package com.seldatix.certuniv.attend;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class getClassCertProcResult {
    private String mResult = null;
    private String mRetValue = null;

    public boolean getretValue() {
        // True only when retValue equals SUCCESS ignoring case, so Success gives true and FAIL
        // gives false.
        if(mRetValue.equalsIgnoreCase("SUCCESS")) {
            return true;
        } else {
            return false;
        }
    }

    public String getresult() {
        return mResult;
    }

    @JsonProperty("retValue")
    public void setretValue(String value) {
        this.mRetValue = value;
    }

    @JsonProperty("result")
    public void setresult(String value) {
        this.mResult = value;
    }

}
