package com.cylara.mobiaudit.quotas.remoteQuotas;

import v3.c_2;

/**
 * One cell definition row; familyId and orderIndex are primitive longs, so they stay 0 when never
 * set.
 */
public class CellDefinition {
    @c_2("hor_idx")
    public long horizontalIndex;
    @c_2("q_text")
    public String questionText;
    @c_2("a_text")
    public String answerText;
    @c_2("q_name")
    public String questionName;
    @c_2("a_name")
    public String answerName;
    @c_2("fam_id")
    public long familyId;
    @c_2("ord_idx")
    public long orderIndex;

}
