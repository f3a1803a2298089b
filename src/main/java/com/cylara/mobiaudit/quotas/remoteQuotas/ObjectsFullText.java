package com.cylara.mobiaudit.quotas.remoteQuotas;

import v3.c_2;

/**
 * Holds question and answer texts with their names; protoId stays 0 when unset.
 */
public class ObjectsFullText {

    @c_2("q_text")
    public String questionText;
    @c_2("lang")
    public String language;
    @c_2("a_text")
    public String answerText;
    @c_2("loc")
    public String localization;
    @c_2("proto_id")
    public long protoId;
    @c_2("a_name")
    public String answerName;
    @c_2("q_name")
    public String qustionName;
}
