/*
 * Maps a JSON reply holding a retValue and one nested objAttend object that describes a class
 * session for a student. objAttend carries subject and class codes, the day, start and end times,
 * professor, student, college, department, certification number and time, certification type and
 * room. Jackson fills both levels through setters whose @JsonProperty names are the reply's
 * snake_case keys. The getters return the stored strings unchanged.
 */
package com.seldatix.certuniv.attend;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class getClassResult {
    /**
     * Stays null when the reply has no objAttend key, so callers of getobjAttend must handle null.
     */
    private objAttend mObjAttend = null;
    private String mRetValue = null;

    public boolean getretValue() {
        // SUCCESS in any letter case gives true; any other retValue, such as FAIL, gives false.
        if(mRetValue.equalsIgnoreCase("SUCCESS")) {
            return true;
        } else {
            return false;
        }
    }

    public objAttend getobjAttend() {
        return mObjAttend;
    }

    @JsonProperty("retValue")
    public void setretValue(String value) {
        this.mRetValue = value;
    }

    /**
     * Jackson builds the nested objAttend itself from the JSON object under this key, using its
     * no-argument constructor and the setters below.
     */
    @JsonProperty("objAttend")
    public void setobjAttend(objAttend value) {
        this.mObjAttend = value;
    }


    /**
     * Static so that Jackson can instantiate it through its implicit no-argument constructor
     * without a getClassResult instance. It has no ignoreUnknown annotation of its own, so under
     * Jackson's default settings a key inside objAttend that matches none of its setters fails the
     * parse.
     */
    public static class objAttend {
        /**
         * Fields are package-private and are filled through the annotated setters; each stays null
         * when its key is absent or null in the reply.
         */
        String msubject_cd = null;
        String msubject_div_cd = null;
        String mclass_cd = null;
        String mclass_name = null;
        String mclassday = null;
        /**
         * Times such as classhour_start_time and class_cert_time are kept as the raw strings the
         * server sent, with no parsing or format check.
         */
        String mclasshour_start_time = null;
        String mclasshour_end_time = null;
        String mprof_no = null;
        String mprof_name = null;
        String mstudent_no = null;
        String mstudent_name = null;
        String mcoll_name = null;
        String mdept_name = null;
        String mclass_cert_no = null;
        String mclass_cert_time = null;
        String mcert_type = null;
        String mclassroom_no = null;

        public String getsubject_cd() {
            return msubject_cd;
        }

        public String getsubject_div_cd() {
            return msubject_div_cd;
        }

        public String getclass_cd() {
            return mclass_cd;
        }

        public String getclass_name() {
            return mclass_name;
        }

        public String getclassday() {
            return mclassday;
        }

        public String getclasshour_start_time() {
            return mclasshour_start_time;
        }

        public String getclasshour_end_time() {
            return mclasshour_end_time;
        }

        public String getprof_no() {
            return mprof_no;
        }

        public String getprof_name() {
            return mprof_name;
        }

        public String getstudent_no() {
            return mstudent_no;
        }

        public String getstudent_name() {
            return mstudent_name;
        }

        public String getcoll_name() {
            return mcoll_name;
        }

        public String getdept_name() {
            return mdept_name;
        }

        public String getclass_cert_no() {
            return mclass_cert_no;
        }

        public String getclass_cert_time() {
            return mclass_cert_time;
        }

        public String getcert_type() {
            return mcert_type;
        }

        public String getclassroom_no() { return mclassroom_no;}


        /**
         * Each setter stores the value as given; Jackson turns a JSON number under a String setter
         * into its text, so a class_cd of 101 is stored as "101".
         */
        @JsonProperty("subject_cd")
        public void setsubject_cd(String value) {
            this.msubject_cd = value;
        }

        @JsonProperty("subject_div_cd")
        public void setsubject_div_cd(String value) {
            this.msubject_div_cd = value;
        }

        @JsonProperty("class_cd")
        public void setclass_cd(String value) {
            this.mclass_cd = value;
        }

        @JsonProperty("class_name")
        public void setclass_name(String value) {
            this.mclass_name = value;
        }

        @JsonProperty("classday")
        public void setclassday(String value) {
            this.mclassday = value;
        }

        @JsonProperty("classhour_start_time")
        public void setclasshour_start_time(String value) {
            this.mclasshour_start_time = value;
        }

        @JsonProperty("classhour_end_time")
        public void setclasshour_end_time(String value) {
            this.mclasshour_end_time = value;
        }

        @JsonProperty("prof_no")
        public void setprof_no(String value) {
            this.mprof_no = value;
        }

        @JsonProperty("prof_name")
        public void setprof_name(String value) {
            this.mprof_name = value;
        }

        @JsonProperty("student_no")
        public void setstudent_no(String value) {
            this.mstudent_no = value;
        }

        @JsonProperty("student_name")
        public void setstudent_name(String value) {
            this.mstudent_name = value;
        }

        @JsonProperty("coll_name")
        public void setcoll_name(String value) {
            this.mcoll_name = value;
        }

        @JsonProperty("dept_name")
        public void setdept_name(String value) {
            this.mdept_name = value;
        }

        @JsonProperty("class_cert_no")
        public void setclass_cert_no(String value) {
            this.mclass_cert_no = value;
        }

        @JsonProperty("class_cert_time")
        public void setclass_cert_time(String value) {
            this.mclass_cert_time = value;
        }

        @JsonProperty("cert_type")
        public void setcert_type(String value) {
            this.mcert_type = value;
        }

        @JsonProperty("classroom_no")
        public void setclassroom_no(String value) {
            this.mclassroom_no = value;
        }

    }
}
