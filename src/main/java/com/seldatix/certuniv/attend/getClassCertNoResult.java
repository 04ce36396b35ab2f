/*
 * Holds a reply carrying a class certification number, a result text and a retValue, which Jackson
 * fills through the annotated setters. Keys other than these three are ignored, and absent ones
 * leave their field null.
 */
package com.seldatix.certuniv.attend;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class getClassCertNoResult {
    private String mClassCertNo = null;
    private String mResult = null;
    private String mRetValue = null;

    public boolean getretValue() {
        // The match ignores case: SUCCESS or success gives true, and any other text gives false.
        if(mRetValue.equalsIgnoreCase("SUCCESS")) {
            return true;
        } else {
            return false;
        }
    }

    public String getclass_cert_no() {
        return mClassCertNo;
    }

    public String getresult() {
        return mResult;
    }

    @JsonProperty("retValue")
    public void setretValue(String value) {
        this.mRetValue = value;
    }

    @JsonProperty("class_cert_no")
    public void setclass_cert_no(String value) {
        this.mClassCertNo = value;
    }

    @JsonProperty("result")
    public void setresult(String value) {
        this.mResult = value;
    }

}
