/*
 * Maps a university list reply: a retValue, a count kept as text, and an array whose objects
 * Jackson turns into UnivList entries, each holding a code and a name.
 */
package com.seldatix.certuniv.attend;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class getUnivList {
    private List<UnivList> mUniv_list = null;
    private String mRetValue = null;
    /**
     * Kept as the string the server sent; it is not checked against the size of the list.
     */
    private String mUniv_cnt = null;

    public boolean getretValue() {
        if(mRetValue.equalsIgnoreCase("SUCCESS")) {
            return true;
        } else {
            return false;
        }
    }

    public String getuniv_cnt() {
        return mUniv_cnt;
    }

    /**
     * Returns the list Jackson built, or null when univ_list is absent.
     */
    public List<UnivList> getuniv_list() {
        return mUniv_list;
    }

    @JsonProperty("retValue")
    public void setretValue(String value) {
        this.mRetValue = value;
    }

    @JsonProperty("univ_cnt")
    public void setuniv_cnt(String value) { this.mUniv_cnt = value; }

    @JsonProperty("univ_list")
    public void setuniv_list(List<UnivList> value) {
        this.mUniv_list = value;
    }

    /**
     * Static so that Jackson can create entries without an outer instance; unlike the outer class,
     * it has no ignoreUnknown annotation.
     */
    public static class UnivList {
        private String muniv_cd = null;
        private String muniv_name = null;

        public String getuniv_cd() {
            return muniv_cd;
        }

        public String getuniv_name() {
            return muniv_name;
        }

        @JsonProperty("univ_cd")
        public void setuniv_cd(String value) {
            this.muniv_cd = value;
        }

        @JsonProperty("univ_name")
        public void setuniv_name(String value) {
            this.muniv_name = value;
        }
    }

}
