/*
 * Declares the data-layer contract for stored documents. MD records and PL payloads are read,
 * stored and deleted by numeric key or string document id. Index-queue events are read, locked and
 * updated per named indexer. External references are set and released, and MD records are queried
 * by property values, OID lists and update time. Several lookups report an absent document with
 * DocNotFoundException and report lower-level failures with DataLayerException. DataLocal extends
 * this interface without adding methods.
 */
package com.hp.ods.data;

import com.hp.ods.service.DisclosureException;
import com.hp.ods.service.LoaderException;
import com.hp.ods.service.PropertyQuery;
import com.hp.ods.service.ValidationException;
import com.hp.ods.util.PMRelations;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface Data
{

    /**
     * This lookup takes the numeric key, while readMetadataByDocId takes the string document id;
     * both report an absent record with DocNotFoundException.
     */
    public MD readMetadataByKey(int key) throws DocNotFoundException, DataLayerException;

    public PL readPayload(String docId) throws DocNotFoundException;

    /**
     * Unlike readPayload, this declares no checked exception, so an unknown id cannot be signalled
     * here through DocNotFoundException.
     */
    public Long readPayloadSize(String id);

    public void storeMetadata(MD md);

    public Collection<Property> readAllPropertyDescriptions();

    /**
     * Takes the metadata as a String, alongside the main payload and an array of component
     * payloads, and returns a String. Loader, validation, I/O and data-layer failures each surface
     * as their own checked exception.
     */
    public String loadDocument(String origSystem,
                               String origDocId,
                               String metadata,
                               PL payload,
                               PL[] components) throws LoaderException,
            com.hp.ods.service.ValidationException, IOException, DataLayerException;

    public void deleteDocument(String docId) throws DocNotFoundException, DataLayerException;

    public MD readMetadataByDocId(String docId) throws DocNotFoundException, DataLayerException;

    /**
     * This overload of deleteDocument uses the numeric key instead of the document id and has the
     * same failure types.
     */
    public void deleteDocument(int key) throws DocNotFoundException, DataLayerException;

    // indexer (search) interface

    public Collection<IdxEvent> readAndLockNewEvents(String indexer, int count);

    public Collection<IdxEvent> readEvents(String docId);

    public Collection<IdxEvent> readEvents(String indexer, IdxEventStatus status, int count);

    /**
     * A missing event raises IdxEventNotFoundException, which is declared with rollback=true, so
     * the calling container transaction is marked for rollback.
     */
    public void updateEvent(Integer id,
                            IdxEventStatus status,
                            String errorMessage) throws IdxEventNotFoundException;

    public void store(MD md);

    public int referenceSet(
        String docId,
                            String sysId,
                            String refId) throws DocNotFoundException, DisclosureException, ReferenceException, DataLayerException;

    public int referenceRelease(String docId,
                                String sysId,
                                String refId) throws DocNotFoundException, DisclosureException, ReferenceException, DataLayerException;

    public void storeViewedDoc(String docId, String portalId, Date viewTimestamp) throws DocNotFoundException, DataLayerException;

    public List < MD > readMetaDataByTextProp(String propName, String text);

    public List< MD > readMetaDataByCvProp(String propName, Integer cvKey) throws DataLayerException;

    /**
     * ancestors, descendants and updateTimestamp filter which metadata rows qualify; queryDocIDs
     * takes the same arguments.
     */
    public List<MD> queryMetadata(PropertyQuery[] pqs,
                                  Integer[] oids,
                                  boolean ancestors,
                                  boolean descendants,
                                  Date updateTimestamp,
                                  int maxResults,
                                  PMRelations pmRel);

    /**
     * Uses the same filters as queryMetadata but returns only document id strings instead of full
     * MD records.
     */
    public List<String> queryDocIDs(PropertyQuery[] pqs,
                                    Integer[] oids,
                                    boolean ancestors,
                                    boolean descendants,
                                    Date updateTimestamp,
                                    int maxResults,
                                    PMRelations pmRel);

    public void addInxQueueEvent(String docId, boolean indexed,
                             String languageCode, int priority);

    public void logicalDelete(String docId) throws DocNotFoundException, DataLayerException;

    public void refreshMView(String viewName) throws DataLayerException;

    public void runPMDeltaProcess(String process) throws DataLayerException;

    public Boolean isPMDeltaProcessDisabled();

    public String lastProcessStatus() throws DataLayerException;

    public List<MDProp> readPropsByDocId(String docId) throws DocNotFoundException;

    public Collection<String> impactedDocs();

    public void clearImpactedOIDs();

    public void reprovision(String docId) throws DocNotFoundException, DataLayerException;
    
    public List<MD> readMetadataRevisionsByDocId(String docId) throws DocNotFoundException, DataLayerException;

    /**
     * Maps a PHP document id (ods_na-php followed by the PM OID) to the id of the stored document.
     */
    public String findPhpId(String id) throws DocNotFoundException;

}
