/*
 * Gson-mapped text record for one proto id: question and answer texts and names, together with the
 * language and localization strings read from lang and loc.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;


public class ObjectsFullText {

    @SerializedName("q_text")
    public String questionText;
    @SerializedName("lang")
    public String language;
    @SerializedName("a_text")
    public String answerText;
    @SerializedName("loc")
    public String localization;
    @SerializedName("proto_id")
    public long protoId;
    @SerializedName("a_name")
    public String answerName;
    @SerializedName("q_name")
    public String questionName;
}
