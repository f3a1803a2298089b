package com.cylara.mobiaudit.quotas.remoteQuotas;

import java.util.List;

import v3.c_2;

public class QuotaDefinition {
    public long id;
    public char type;
    @c_2("client_id")
    public long clientId;
    @c_2("structure")
    public List<CellStructure> cellStructures;

    public boolean hlq;

}
