package com.zallero.crowdcontrol.dorsatix.plugin.datastore.service;

import com.zallero.crowdcontrol.dorsatix.plugin.datastore.dto.DbColumnDescriptionDTO;

/** A data store service that can also create a data store's table or add its missing columns. */
public interface IRemoteDataStoreService extends IDatabaseDataStoreService {

    /**
     * Creates the data store's table, with a generated id column, or adds the columns it lacks.
     * False when that failed.
     */
    boolean createOrUpdate(String dataStoreName, DbColumnDescriptionDTO[] columnsDescription);
}
