/*
 * Gson-mapped entry of a quota cell definition, pairing a question and an answer, each by text and
 * by name, with a family id and two index values.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;


public class CellDefinition {
    @SerializedName("hor_idx")
    public long horizontalIndex;
    @SerializedName("q_text")
    public String questionText;
    @SerializedName("a_text")
    public String answerText;
    @SerializedName("q_name")
    public String questionName;
    @SerializedName("a_name")
    public String answerName;
    @SerializedName("fam_id")
    public long familyId;
    @SerializedName("ord_idx")
    public long orderIndex;

}
