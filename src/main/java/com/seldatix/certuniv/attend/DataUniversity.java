/*
 * Holds one university's display name and code; the copy constructor copies both fields.
 */
package com.seldatix.certuniv.attend;

public class DataUniversity  {
    public String strUnivName;
    public String strUnivCD;

    public DataUniversity () {
        strUnivName = "";
        strUnivCD = "";

    }

    public DataUniversity (DataUniversity t) {
        strUnivName = t.strUnivName;
        strUnivCD = t.strUnivCD;

    }


}
