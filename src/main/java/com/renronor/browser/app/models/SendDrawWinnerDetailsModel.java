/*
 * Holds a draw winner's postal address details and the draw id as five strings, set by the
 * constructor and changeable through setters.
 */
package com.renronor.browser.app.models;

public class SendDrawWinnerDetailsModel {
    private String Address1;
    private String Address2;
    private String County;
    private String DrawId;
    private String Postcode;

    /**
     * All five arguments are Strings in alphabetical order, with drawId between county and
     * postcode. A misordered call still compiles but stores values in the wrong fields.
     */
    public SendDrawWinnerDetailsModel(String address1, String address2, String county, String drawId, String postcode) {
        Address1 = address1;
        Address2 = address2;
        County = county;
        DrawId = drawId;
        Postcode = postcode;
    }

    public String getAddress1() {
        return Address1;
    }

    public void setAddress1(String address1) {
        Address1 = address1;
    }

    public String getAddress2() {
        return Address2;
    }

    public void setAddress2(String address2) {
        Address2 = address2;
    }

    public String getCounty() {
        return County;
    }

    public void setCounty(String county) {
        County = county;
    }

    public String getDrawId() {
        return DrawId;
    }

    public void setDrawId(String drawId) {
        DrawId = drawId;
    }

    public String getPostcode() {
        return Postcode;
    }

    public void setPostcode(String postcode) {
        Postcode = postcode;
    }
}
