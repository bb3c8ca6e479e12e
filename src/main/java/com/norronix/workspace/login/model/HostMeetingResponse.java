/*
 * Gson model for a response holding three positional items: an MItem1 object and two Booleans.
 */
package com.norronix.workspace.login.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HostMeetingResponse {

    /**
     * JSON keys m_Item1 to m_Item3 map onto these fields; a missing key leaves its field null, so
     * callers must check before unboxing.
     */
    @SerializedName("m_Item1")
    @Expose
    private MItem1 mItem1;
    @SerializedName("m_Item2")
    @Expose
    private Boolean mItem2;
    @SerializedName("m_Item3")
    @Expose
    private Boolean mItem3;

    public MItem1 getMItem1() {
        return mItem1;
    }

    public void setMItem1(MItem1 mItem1) {
        this.mItem1 = mItem1;
    }

    public Boolean getMItem2() {
        return mItem2;
    }

    public void setMItem2(Boolean mItem2) {
        this.mItem2 = mItem2;
    }

    public Boolean getmItem3() {
        return mItem3;
    }

    public void setmItem3(Boolean mItem3) {
        this.mItem3 = mItem3;
    }
}
