/*
 * Integration tests of the ODS calls for materialized view refresh and the PM delta process. An
 * unknown view must surface as DataLayerException. Each delta run replaces the last process status
 * with one that starts with the process name and a space. The disabled flag is read from the
 * PROC_DISABLED row of TBL_PMCV_PARAMETERS, which the test inserts and then removes again.
 */
package com.hp.ods.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.ods.Server;
import com.hp.ods.data.DataLayerException;

import org.junit.Test;

/**
 * Materialized view refresh and the PM delta process through ODS, on the database
 * stand-in's dbms_mview and pm_delta_pkg_new.
 */
public class PMDeltaProcessIT {

    @Test
    public void refreshingAnUnknownViewIsADataLayerException() throws Exception {
        try {
            Server.bean("ODS", ODS.class).refreshMView("mv_no_such_view");
            // Reached only if refreshMView returns normally, which fails the test.
            fail();
        } catch( DataLayerException e ) {
        }
    }

    @Test
    public void theLastProcessStatusTellsOfTheLastRun() throws Exception {
        ODS ods = Server.bean("ODS", ODS.class);
        ods.runPMDeltaProcess("sp_delta_nodes");
        assertTrue(ods.lastProcessStatus().startsWith("sp_delta_nodes "));
        // The trailing "()" is not part of the reported name: the status still starts with
        // "sp_delta_names ".
        ods.runPMDeltaProcess("sp_delta_names()");
        assertTrue(ods.lastProcessStatus().startsWith("sp_delta_names "));
    }

    @Test
    public void thePMDeltaProcessIsDisabledByAParameterOtherThanZero() throws Exception {
        ODS ods = Server.bean("ODS", ODS.class);
        // With no PROC_DISABLED row the flag is null, not false.
        assertNull(ods.isPMDeltaProcessDisabled());
        Server.sql("insert into TBL_PMCV_PARAMETERS (SYS_NAME, PARAM_NAME, INT_VALUE) values (?, ?, ?)", "PM", "PROC_DISABLED", 0);
        try {
            assertEquals(Boolean.FALSE, ods.isPMDeltaProcessDisabled());
            Server.sql("update TBL_PMCV_PARAMETERS set INT_VALUE = ? where PARAM_NAME = ?", 1, "PROC_DISABLED");
            assertEquals(Boolean.TRUE, ods.isPMDeltaProcessDisabled());
        } finally {
            Server.sql("delete from TBL_PMCV_PARAMETERS where PARAM_NAME = ?", "PROC_DISABLED");
        }
    }
}
