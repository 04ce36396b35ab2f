package com.seldatix.certuniv.attend;

public class DataUniversity  {
    public String strUnivName;
    public String strUnicCD;

    public DataUniversity () {
        strUnivName = "";
        strUnicCD = "";

    }

    /**
     * Copies both fields from t, which must not be null.
     */
    public DataUniversity (DataUniversity t) {
        strUnivName = t.strUnivName;
        strUnicCD = t.strUnicCD;

    }


}
