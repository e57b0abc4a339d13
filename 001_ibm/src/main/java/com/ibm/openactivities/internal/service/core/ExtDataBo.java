/*
 * Passes extension data reads and writes for a node UUID and integer type straight through to the
 * ExtDataDao obtained from the base class's DAO factory.
 */
package com.ibm.openactivities.internal.service.core;

import com.ibm.openactivities.ExecutionContext;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.internal.service.store.interfaces.ExtDataDao;

public class ExtDataBo extends BaseBo {

    /**
     * Evaluated after the BaseBo constructor returns, because Java runs field initializers after
     * super().
     */
    private ExtDataDao _dao = this.getDaoFactory().getExtDataDao();

    public ExtDataBo(ExecutionContext executionContext) throws OpenActivitiesException {
        super(executionContext);
    }

    public String get(String nodeUuid, int type) {
        return this._dao.getByNodeUuid(nodeUuid, type);
    }

    public void insert(String nodeUuid, int type, String data) {
        this._dao.update(nodeUuid, type, data);
    }

}
