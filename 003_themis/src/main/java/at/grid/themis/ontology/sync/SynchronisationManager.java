/*
 * Compares a working copy of a project with a master project for one event, builds a list of
 * synchronisation tasks and then runs them against the master. analyse (and analyse2, which takes
 * the same path with a shorter attribute list, fixed message texts and plainer fingerprint
 * comparisons) checks the licence and open state and queues keytable tasks. It then reads every
 * element row of both databases into UUID-keyed maps, moves work IDs above the master's range when
 * they would collide, and decides per element whether to copy, overwrite, replace by a master
 * element or raise a conflict. getResult and the get*Tasks filters summarise the queued list.
 * execute depends on a preceding analyse, because it uses tasks, updateIdsTask, idEventMaster and
 * nextElementIdSequenceValue as left there, and it clears them when done.
 */
package at.grid.themis.ontology.sync;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.content.Keytable;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Prozess zum Synchronisieren von Projekten.
 */
public class SynchronisationManager
{
    /**
     * Shared application instance; getResult reads its current project for the resource texts of
     * the summary.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    
    /// Arbeitsprojekt
    ThemisProject work;
    /// Master
    ThemisProject master;
    
    /**
     * Master project folder captured at construction, so that execute can reopen the master from
     * it if it was closed in the meantime.
     */
    File masterfile;
    
    /**
     * Work-side features keyed by UUID. When analyse renumbers, the id field of each feature above
     * lastCommonId is rewritten to its future master-side value. That is why the loads further
     * down subtract deltaId again to reach the row in the work database.
     */
    HashMap<UUID,SynchronisationFeature> elementsWork;
    /**
     * Master-side features keyed by UUID; their id fields keep the master database numbering.
     */
    HashMap<UUID,SynchronisationFeature> elementsMaster;
    
    /// Aufgaben
    ArrayList<SynchronisationTask> tasks = new ArrayList<SynchronisationTask>();
    
    /// Aufgaben für Nachbearbeitung
    ArrayList<SynchronisationTask> postTasks = new ArrayList<SynchronisationTask>();    
    /**
     * Filled during execute from each executed task's getCleanupTasks; run after all post tasks
     * and before the conflict tasks.
     */
    ArrayList<SynchronisationTask> cleanupTasks = new ArrayList<SynchronisationTask>();
    
    /// Task Massenherstellung der IDs
    SynchronisationTask updateIdsTask = null;

    /// Gleiches Projekt
    boolean sameProjects=true;

    /** Ereignis ID */
    long idEventWork;
    
    /** Ereignis-Title*/
    String eventWorkTitle="";

    /** Ereignis ID im Master */
    long idEventMaster=-1;

    /// Neuer Startwert für die Master-ID
    long nextElementIdSequenceValue = -1;

    /**
     * Only stores the two projects, the master folder and the work-side event ID; no database
     * access happens until analyse or execute is called.
     */
    public SynchronisationManager(ThemisProject work, ThemisProject master, long idEvent)
    {
        this.work = work;
        this.master = master;
        
        this.masterfile = master.getProjectFolder();
        
        idEventWork = idEvent;        
    }
    
    /**
     * Returns the field itself, so anything a caller adds to or removes from this list changes
     * what execute will run.
     */
    public ArrayList<SynchronisationTask> getSynchronisationTasks()
    {
        return tasks;
    }

    /**
     * Analyse durchführen
     * @return Text
     */
    public String analyse(boolean useNameIdentity)
    {
        // The early returns come before tasks.clear(), so a failed check leaves the tasks of an
        // earlier analysis in place for getResult and execute.
        if(ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL)){return work.getResourceText("license.no-license", ThemisApplication.getInstance().getLocale());}

        if(!master.isOpen()){ return work.getResourceText("symc.master-not-open", ThemisApplication.getInstance().getLocale());}

        if(!work.isOpen()){return work.getResourceText("symc.work-not-open", ThemisApplication.getInstance().getLocale()); }

        // Comparing the UUIDs of the two project elements only ever switches sameProjects to
        // false; nothing in this class sets it back to true for a later call.
        UUID workUUID = work.getProjectElement().getUUID();
        UUID masterUUID = master.getProjectElement().getUUID();
        if (!workUUID.equals(masterUUID)) {sameProjects=false;}
        
        // Resetting all task lists here keeps repeated analyse calls from piling up duplicate
        // tasks.
        tasks.clear();
        postTasks.clear();
        cleanupTasks.clear();
        updateIdsTask = null;
        
        // Collects the data attribute codes of the default history element plus relation, date,
        // media and editor fields. The list is the argument to getMD5 when two observations are
        // compared, while the per-event history is fingerprinted and compared on its own further
        // down.
        CmsElement h = work.getDefaultElement("history");
        ArrayList<String> historyAttributes = new ArrayList<String>();
        for(CmsAttribute att: h.getDataAttributes())
        {
            historyAttributes.add(att.getCode());
        }
        historyAttributes.add("histories");
        historyAttributes.add("referencedate");
        historyAttributes.add("plannedfor");
        historyAttributes.add("plan");
        historyAttributes.add("hasimage");
        historyAttributes.add("hasaudio");       
        historyAttributes.add("meta_lasteditby");
        historyAttributes.add("meta_iduser");        
        
        
        /*
         * Änderungen in Schlüssellisten prüfen
         */
        String language = work.getUser().getCurrentLanguage();

        // Matching is by term text in the current user language, not by ID. Example: work ID 5
        // holds term A and the master has A under ID 7. If the work table has no ID 7, an
        // UpdateKeytableId 5→7 is queued; if ID 7 is already used in the work table, a
        // SynchroniseKeytableId is queued. A term missing in the master gives CreateKeytableTerm,
        // and equal IDs give no task.
        List<String> keytableNames = work.getKeytableNames();
        for(String keytableName: keytableNames)
        {
            // These four keytables are never compared; continue inside the switch skips to the
            // next keytable name.
            switch(keytableName)
            {
                case "uploaddetail":
                case "permissionlevel":
                case "workflowstatus":
                case "obstype":
                    continue;
                default: 
                    break;
            }
            
            ArrayList<Long> workIds = new ArrayList<Long>();
            
                        
            Keytable tblWork = work.getKeytable(keytableName);
            workIds = tblWork.getIds();
            
            for(long idWork : workIds)
            {
                String workTerm = tblWork.getTerm(idWork, language);
                
                Keytable tblMaster = master.getKeytable(keytableName);
                // A negative result is treated as "term not present in the master table".
                long idMaster = tblMaster.getIdByTerm(workTerm, language);
                
                if(idMaster < 0)                        
                {
                    tasks.add(new CreateKeytableTerm(tblWork, tblMaster, idWork, workTerm));
                }
                else if(idMaster != idWork)
                {
                    if(!tblWork.hasId(idMaster, language))
                    {
                        //bekommt eine neue ID (noch nie verwendet)
                        tasks.add(new UpdateKeytableId(tblWork, idWork, idMaster));
                    }
                    else
                    {
                        //bekommt die ID des Masters im Work-Projekt
                        tasks.add(new SynchroniseKeytableId(tblWork, tblMaster, idWork, idMaster));                        
                    }
                }
            }
        }
        
    
        /*
         * Relevante Elemente von der Arbeitsversion und Master laden
         */
        
        /// Ereignis in Arbeitsversion
        CmsElement event = work.loadElement(idEventWork, work.getUser());
        // Kept in a field so the summary built by getResult can name the event.
        eventWorkTitle = event.getTitle();
        // The event's history IDs lead through the relation table ('historyobservation') to the
        // observations recorded for this event. Only these observations, and logs pointing at
        // them, are carried over when new.
        List<Long> historyIds = event.getRelationAttribute("histories").getElementIds();
        List<DataRecord> recs = work.getDatastorage().executeQuery(
          "SELECT elementto AS id FROM tdtaRelation "
          + " WHERE elementfrom IN " + Util.toSqlString(historyIds) 
                + " AND relationcode='historyobservation'",
        true).getResult();
        
        /// ID aller Begehungen im Ereignis
        ArrayList<Long> observationIds=new ArrayList<>();
        // Collected in work numbering here; shifted below together with the features when
        // renumbering happens, so the contains checks compare like with like.
        for(DataRecord rec: recs)
        {
            observationIds.add(rec.getLong("id"));
        }
        
        elementsWork = new HashMap<>();
        elementsMaster = new HashMap<>();
        
        // One row per element and language entry. When an element has several language rows, put
        // keeps the last one seen for its UUID. The deleted column is read as well, so deleted
        // elements are included in the comparison.
        String sqlAllElements =
            "SELECT e.idelement,uuid,elementtype,el.title,el.metalastedit,e.deleted"
            + " FROM tdtaelement AS e"
            + " INNER JOIN tdtaelementlng AS el ON (e.idelement=el.idelement)";                

        
        /*
            für jedes Element in der Arbeitsversion und im Master wird ein
            SynchronisationFeature angelegt.
        */        
        
        recs = work.getDatastorage().executeQuery(sqlAllElements,true).getResult();            
        // Every work element becomes a feature, whatever its type; filtering by type happens in
        // the decision loop below.
        for( DataRecord rec: recs)
        {
            SynchronisationFeature e = new SynchronisationFeature(rec, work);
            elementsWork.put(e.uuid, e);
        }
        
        recs = master.getDatastorage().executeQuery(sqlAllElements,true).getResult();
        for( DataRecord rec: recs)
        {
            SynchronisationFeature e = new SynchronisationFeature(rec, work);
            elementsMaster.put(e.uuid, e);
        }
        
        // Element-ID ermitteln
        long lastElementIdMaster = master.getLastElementId();
        // Used after the renumbering step so that the sequence value ends above both projects'
        // highest IDs.
        long lastElementIdWork = work.getLastElementId();
        
        //Element-ID höchstmöglich setzen
        nextElementIdSequenceValue = lastElementIdMaster +1;
                
        // Analyse der Elemente, die schon in Masterversion sind
        long lastCommonId = 0;
        // lastCommonId becomes the highest work ID among elements whose UUID exists in both
        // projects, or stays 0 when they share none. Every element in the work copy above that ID
        // was created after the last common state.
        for(UUID uuid: elementsWork.keySet())
        {
            if(elementsMaster.keySet().contains(uuid))
            {
                //Element ist bereits auf dem Master                
                if(lastCommonId<elementsWork.get(uuid).id)
                {
                    lastCommonId = elementsWork.get(uuid).id;
                }                
            } 
        }
        
        /*
           Es wird geprueft, ob durch das Löschen des alten Projektes
           und Übernahme der aktuellen Version einige Datensätze neue
           IDs bekommen haben. Diese Ids in der Arbeitskopie sind veraltet.
           Die Beziehungen, Ereignisse und Begehungen muessen nun angepasst werden.
         */
        
        /// Delta zwischen Id der Masterversion und von dieser Id nachfolgenen Arbeitsversion
        long deltaId = lastElementIdMaster-lastCommonId;
        // Example: master's last ID 120, highest shared work ID 100, so deltaId is 20. Work IDs
        // 101 and 105 become 121 and 125 and the next sequence value rises from 121 to 126, while
        // IDs up to 100 stay as they are. With deltaId 0 or less no renumbering takes place.
        if(deltaId>0)
        {
            /*
               Neue Ids für alle Datensätze der Arbeitsversion bestimmen
            */
            for(UUID uuid: elementsWork.keySet())
            {
                SynchronisationFeature e = elementsWork.get(uuid);
                                
                if( e.id > lastCommonId) //nur jene Elemente ändern, deren Id grösser als die letzte gemeinsame Id ist
                {
                    e.id = e.id + deltaId;   
                    
                    //Änderung des Sequencewertes in jedem Schleifendurchlauf
                    if(e.id >= nextElementIdSequenceValue)
                    {
                        // Keeps the sequence value one above the largest shifted ID, so new master
                        // inserts cannot collide with the IDs assigned here.
                        nextElementIdSequenceValue = e.id + 1;
                    }
                }
            }
            
            /*
              Zusätzliche Aufgabe, die am Anfang der Synchronisation Elemente IDs der Arbeitsversion aktualisiert
            */
            updateIdsTask = new UpdateMultipleElementIds(work, lastCommonId, deltaId);
            
            long id=0;
            
            // ID des Ereignisses anpassen
             if(event.getId()>lastCommonId){
                 // The loaded event object now carries its master-side number, and every task
                 // below receives event.getId() in that numbering.
                 event.setId(event.getId()+deltaId);
             }
             
            // Beziehung zu Begehungen anpassen
            for(int ii=0; ii<historyIds.size();ii++)
            {
                id = historyIds.get(ii);
                if(id > lastCommonId)
                {
                    // History IDs above lastCommonId are shifted the same way as the features,
                    // keeping them in step with the renumbered elements.
                    historyIds.set(ii, id+deltaId);
                }
            }
            
            // ID der Begehungen anpassen
            for(int ii=0;ii<observationIds.size();ii++)
            {
                id = observationIds.get(ii);
                if(id>lastCommonId){
                    // Shifted so that observationIds.contains(e.id) matches the already shifted
                    // feature IDs in the decision loop.
                    observationIds.set(ii,id+deltaId);
                }
            }
        }
        
        // SetSequence nach den Analysen geschieht erst bei der Ausführung, da weitere
        // Elemente noch die ElementIdSequenceValue erhöhen muessen
        if(lastElementIdWork >= nextElementIdSequenceValue){nextElementIdSequenceValue=lastElementIdWork+1;}
        
        /*
         * Änderungen auf der Master prüfen
         */
        
        boolean newEvent = !elementsMaster.containsKey(event.getUUID());
        // An event unknown to the master is copied first, and its master ID is taken to be its
        // shifted work ID. Otherwise the master's existing ID is used. execute relies on
        // idEventMaster to select the current event in the master.
        if(newEvent)
        {
            idEventMaster = elementsWork.get(event.getUUID()).id;
            /// Kopie des Ereignisses
            tasks.add(new CopyElementToMaster(work, master, elementsWork.get(event.getUUID()), event.getId()));
            
        }
        else
        {
            idEventMaster = elementsMaster.get(event.getUUID()).id;
        }
        
        /*
            Die Aufgabe muss für jedes Element ausgeführt werden
        */
        
        for(UUID uuid : elementsWork.keySet())
        {
            SynchronisationFeature e = elementsWork.get(uuid);
            
            // bestimmte Elemente ignorieren
            if("history".equals(e.elementtype)){continue;} //Historie kommt von Begehung
            if("planfile".equals(e.elementtype)){continue;} //kommt von Plan
            if("event".equals(e.elementtype)){continue;} //wurde bereits in vorhigen Schritte durchgeführt
        
            // Branch for elements whose UUID does not exist in the master.
            if(!elementsMaster.containsKey(uuid))//nicht in Master vorhanden (neue Aufgaben)
            {                
                /// neues Element, für Begehungen gibt es Schnittpunkt über ID zur aktuellen Begehung
                ///Wenn das Element noch nicht in Masterversion erzeugt wurde:
                
                if( "observation".equals(e.elementtype)&&!observationIds.contains(e.id)){continue;} //neue Begehungen kommen nur über Ereignis auf Master
            
                // These types may already exist in the master without a shared UUID, so with
                // useNameIdentity the title is compared against every master feature. The first
                // match yields a ReplaceElementWithMasterElement mapping the work ID to the master
                // ID, and only when none matches is a copy queued.
                if(  "event".equals(e.elementtype) 
                  || "locationtemplate".equals(e.elementtype)
                  ||"observationtemplate".equals(e.elementtype)
                  ||"measuretemplate".equals(e.elementtype)
                  ||"info".equals(e.elementtype)
                  ||"company".equals(e.elementtype)
                  ||"plan".equals(e.elementtype))
                {
                    /*
                     Hier muss geprüft werden, ob kein gleiches Objekt ohne Verbindung zur
                     Masterversion bereits besteht. Zum Beispiel: Person in der Master existierte bereits.
                    */
                    boolean foundIdent=false;
                    if(useNameIdentity)
                    {
                        // Linear scan over all master features for each candidate element; the
                        // first compareTitle hit wins and later matches are not considered.
                        for(SynchronisationFeature em: elementsMaster.values())
                        {
                            if(e.compareTitle(em))
                            {
                                tasks.add(new ReplaceElementWithMasterElement(work, master, e.id , em.id,e));
                                foundIdent=true;
                                break;
                            }
                        }
                    }
                    if(!foundIdent)
                    {
                        tasks.add(new CopyElementToMaster(work, master, e, event.getId()));
                    }
                }
                else if( "log".equals(e.elementtype))
                {
                    //Notizen nur übernehmen, wenn sich in diesem Ereignis eine dort notierte Beobachtung befindet
                    CmsElement log = work.loadElement(e.id-(e.id>lastCommonId?deltaId:0), work.getUser());
                    long obsInLogId=log.getLongAttribute("observationid").getLong();
                    if(observationIds.contains(obsInLogId+(obsInLogId>lastCommonId?deltaId:0))){
                        tasks.add(new CopyElementToMaster(work,master,e,event.getId()));
                    }
                }
                else{
                    // Every other new element type (for example locations) is copied
                    // unconditionally.
                    tasks.add(new CopyElementToMaster(work,master,e,event.getId()));
                }                
            }
            else if( e.isSameDate(elementsMaster.get(uuid)))
            {
                // Keine Änderungen in Master ermittelt, nichts unternehmen                
            }
            else if( "observation".equals(e.elementtype)&&!observationIds.contains(e.id)){
                // Ignoriere Begehungen, die nicht im Ereignis sind.
                continue;
            }
            else
            {
                /*
                   Das Änderungsdatum in der Arbeitsversion und in der Masterversion
                   unterscheidet sich
                */
            
                SynchronisationFeature em= elementsMaster.get(uuid);
                
                //Versionen der Elemente in der Arbeitskopie: Die Elemente sind schon neu nummeriert
                ArrayList<Date> workHistory = work.getDatastorage().getElementHistoryDates(e.id -(e.id>lastCommonId?deltaId:0));
                //Versionen der Elemente in der Master
                ArrayList<Date> masterHistory = master.getDatastorage().getElementHistoryDates(e.id);
              
                
                // Basis der Historie, es wird geprüft ob ein Historisierte gleiche hat wie Workversion
                if( checkElementHistory(masterHistory, e.lastedit))
                {
                    // Die Version in der Arbeit war bereits historisiert und wurde geändert
                    // nichts unternehmen! Deshalb continue
                    continue;
                }
                else if( checkElementHistory(workHistory, em.lastedit))
                {
                    // Die Version aus Master war bereits auch in der Work-Version in der Historie
                    // Master überschreiben
                    
                    tasks.add(new OverwriteElementInMaster(work,master,e, event.getId()));       
                }
                else
                {
                    // In diesem Fall wurden beide nach der letzten bereits verglichenen Version verändert.
                    // Es wird auf Konflikt geprüft, ob die Eigenschaften gleich sind.
                    
                    if("location".equals(e.elementtype))
                    {
                        // Both versions are loaded with admin users, so every attribute is present
                        // for the fingerprint; equal fingerprints (without meta data, with
                        // "observations" passed as argument) mean no task.
                        CmsElement e1 =work.loadElement(e.id-(e.id>lastCommonId?deltaId:0),work.getAdminUser());
                        CmsElement e2 =master.loadElement(em.id,master.getAdminUser());
                                
                        boolean same=e1.getMD5withoutMeta("observations").equals(e2.getMD5withoutMeta("observations"));

                        if(!same)
                        {
                            tasks.add(new SynchronisationConflict(work, master, e, em, event.getId()));
                        }
                    }
                    else                    
                    if("observation".equals(e.elementtype))
                    {
                        /// Spezialfallbetrachtung für Begehungen
                        CmsObservation o1 = (CmsObservation) work.loadElement(e.id-(e.id>lastCommonId?deltaId:0), work.getAdminUser());
                        CmsObservation o2 = (CmsObservation) master.loadElement(em.id, master.getAdminUser());
                        
                        boolean same= o1.getMD5(historyAttributes).equals(o2.getMD5(historyAttributes));
                        if( !same)
                        {
                            tasks.add(new SynchronisationConflict(work, master, e, em, event.getId()));
                        }
                        else
                        {
                            // A new event has no history on the master side yet, so the work
                            // version can overwrite the master observation without a further
                            // check.
                            if(newEvent)
                            {
                                tasks.add(new OverwriteElementInMaster(work,master,e, event.getId()));
                            }
                            else
                            {
                                // No history for the master event on the master observation means
                                // only the work side holds data for this event, so overwriting is
                                // enough.
                                if(o2.getHistory(idEventMaster)==null)
                                {
                                    /// Auf Master hat diese Begehung noch keine Historie zum Ereignis
                                    tasks.add(new OverwriteElementInMaster(work, master, e, event.getId()));
                                }
                                else
                                {
                                    // hist1 is the work observation's history for this event and
                                    // hist2 the master's history for idEventMaster; identical MD5
                                    // values mean the event data agrees and no task is queued.
                                    CmsElement hist1 = o1.getHistory(event.getId()-(e.id>lastCommonId?deltaId:0));
                                    CmsElement hist2 = o2.getHistory(idEventMaster);
                                    boolean same2 = hist1.getMD5().equals(hist2.getMD5());
                                    if(!same2)
                                    { 
                                       tasks.add(new SynchronisationConflict(work,master,e, em,event.getId()));
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // Konflikt-Aufgabe: Analyse der Konfliktauflösung                        
                        CmsElement e1 =work.loadElement(e.id-(e.id>lastCommonId?deltaId:0),work.getAdminUser());
                        CmsElement e2 =master.loadElement(em.id,master.getAdminUser());                        
                        
                        // Comma-separated attribute codes handed to getMD5 for the listed types;
                        // every other type keeps null and is compared with that argument.
                        String ignoreAttributes = null;
                        switch(e.elementtype)
                        {
                            case "company":
                                ignoreAttributes = "tasks";
                                break;
                            case "info":
                                ignoreAttributes = "object,observations";
                                break;
                            case "locationgroup":
                                ignoreAttributes = "locationtemplate,observationtemplate";
                                break;
                            case "measuretemplate":
                                ignoreAttributes = "observationtemplate";
                                break;
                            case "plan":
                                ignoreAttributes = "sort,locations";
                                break;
                        }
                        
                        // Only a differing fingerprint leads to a conflict task; matching contents
                        // despite different edit dates give no task.
                        boolean same = e1.getMD5(ignoreAttributes).equals(e2.getMD5(ignoreAttributes));
                        if( !same)
                        {  
                            tasks.add(new SynchronisationConflict(work, master, e, em, event.getId()));
                        }
                    }
                }
            }
        }        
        // Returns the text summary of the tasks just built; the task list itself remains available
        // through getSynchronisationTasks.
        return getResult(tasks);
    }
    
    /**
     * Analyse durchführen
     * @return Text
     */
    public String analyse2(boolean useNameIdentity)
    {
         // Runs the same sequence as analyse with these differences: fixed message texts, the
         // shorter historyAttributes list, and the observation filter placed after the template
         // check. It also compares locations with getMD5 instead of getMD5withoutMeta and uses
         // full fingerprints for other types. eventWorkTitle is not assigned here, so the summary
         // header keeps an earlier title or the empty initial value.
         if(ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL)){
            return "No license";
        }
        if(!master.isOpen()){ return "MASTER Projekt ist nicht ge\u00f6ffnet";}
        if(!work.isOpen()){return "WORK Projekt ist nicht ge\u00f6ffnet";}
        
        UUID workUUID = work.getProjectElement().getUUID();
        UUID masterUUID = master.getProjectElement().getUUID();
        // As in analyse, a differing project UUID sets sameProjects to false and it stays false.
        if (!workUUID.equals(masterUUID)){sameProjects=false;}
        
        tasks.clear();
        postTasks.clear();
        cleanupTasks.clear();
        updateIdsTask = null;
        
        CmsElement h = work.getDefaultElement("history");
        ArrayList<String> historyAttributes = new ArrayList<String>();
        for(CmsAttribute att: h.getDataAttributes())
        {
            historyAttributes.add(att.getCode());
        }
        // Only the two relation and date codes are added to the history attribute codes, unlike
        // the longer list in analyse.
        historyAttributes.add("histories");
        historyAttributes.add("referencedate");
            
        /*
         * Änderungen in Schlüssellisten prüfen
         */
        String language = work.getUser().getCurrentLanguage();

        List<String> keytableNames = work.getKeytableNames();
        for(String keytableName: keytableNames)
        {
            // Identical keytable handling to analyse: four tables skipped, terms matched by text
            // in the current user language.
            switch(keytableName)
            {
                case "uploaddetail":
                case "permissionlevel":
                case "workflowstatus":
                case "obstype":
                    continue;
                default: 
                    break;
            }
            
            ArrayList<Long> workIds = new ArrayList<Long>();
            
                        
            Keytable tblWork = work.getKeytable(keytableName);
            workIds = tblWork.getIds();
            
            for(long idWork : workIds)
            {
                String workTerm = tblWork.getTerm(idWork, language);
                
                Keytable tblMaster = master.getKeytable(keytableName);
                long idMaster = tblMaster.getIdByTerm(workTerm, language);
                
                if(idMaster < 0)                        
                {
                    tasks.add(new CreateKeytableTerm(tblWork, tblMaster, idWork, workTerm));
                }
                else if(idMaster != idWork)
                {
                    if(!tblWork.hasId(idMaster, language))
                    {
                        //bekommt eine neue ID (noch nie verwendet)
                        tasks.add(new UpdateKeytableId(tblWork, idWork, idMaster));
                    }
                    else
                    {
                        //bekommt die ID des Masters im Work-Projekt
                        tasks.add(new SynchroniseKeytableId(tblWork, tblMaster, idWork, idMaster));
                    }
                }
            }
        }
        
    
        /*
         * Relevante Elemente laden
         */
        
        /// Ereignis in Arbeitsversion
        CmsElement event = work.loadElement(idEventWork, work.getUser());
        // Observations of the event are found through the histories of the event, exactly as in
        // analyse.
        List<Long> historyIds = event.getRelationAttribute("histories").getElementIds();
        List<DataRecord> recs = work.getDatastorage().executeQuery(
          "SELECT elementto AS id FROM tdtaRelation "
          + " WHERE elementfrom IN " + Util.toSqlString(historyIds) 
                + " AND relationcode='historyobservation'",
        true).getResult();
        
        ArrayList<Long> observationIds=new ArrayList<>();
        for(DataRecord rec: recs)
        {
            observationIds.add(rec.getLong("id"));
        }
        
        elementsWork = new HashMap<>();
        elementsMaster = new HashMap<>();
        
        String sqlAllElements =
            "SELECT e.idelement,uuid,elementtype,el.title,el.metalastedit,e.deleted"
            + " FROM tdtaelement AS e"
            + " INNER JOIN tdtaelementlng AS el ON (e.idelement=el.idelement)";                

        // Builds the same UUID-keyed maps from both databases; the last row per UUID wins.
        recs = work.getDatastorage().executeQuery(sqlAllElements,true).getResult();            
        for( DataRecord rec: recs)
        {
            SynchronisationFeature e = new SynchronisationFeature(rec, work);
            elementsWork.put(e.uuid, e);
        }

        recs = master.getDatastorage().executeQuery(sqlAllElements,true).getResult();
        for( DataRecord rec: recs)
        {
            SynchronisationFeature e = new SynchronisationFeature(rec, work);
            elementsMaster.put(e.uuid, e);
        }
        
        
        // Element-ID ermitteln
        long lastElementIdMaster = master.getLastElementId();
        long lastElementIdWork = work.getLastElementId();
        
        //Element-ID höchstmöglich setzen
        nextElementIdSequenceValue = lastElementIdMaster +1;
                
        // Analyse der Elemente, die schon in Masterversion sind
        long lastCommonId = 0;
        // Highest shared work ID, 0 when no UUID is shared; it marks where renumbering begins.
        for(UUID uuid: elementsWork.keySet())
        {
            if(elementsMaster.keySet().contains(uuid))
            {
                //Element ist bereits auf Master                
                if(lastCommonId<elementsWork.get(uuid).id)
                {
                    lastCommonId = elementsWork.get(uuid).id;
                }                
            }
        }

        /* 
           Es wird geprueft, ob durch das Löschen des alten Projektes
           und Übernahme der aktuellen Version einige Datensätze neue
           IDs bekommen haben. Diese Ids in der Arbeitskopie sind veraltet.
           Die Beziehungen, Ereignisse und Begehungen muessen nun angepasst werden.
         */

        
        long deltaId = lastElementIdMaster-lastCommonId;
        
        // Same renumbering as in analyse: IDs above lastCommonId move up by deltaId, and the bulk
        // update is left to execute.
        if(deltaId>0)
        {
            for(UUID uuid: elementsWork.keySet())
            {
                SynchronisationFeature e = elementsWork.get(uuid);
                                
                if( e.id > lastCommonId)
                {
                    e.id = e.id+deltaId;                                        
                    //Änderung des Sequencewertes in jedem Schleifendurchlauf
                    if(e.id >= nextElementIdSequenceValue){nextElementIdSequenceValue = e.id + 1;}
                }
            }
            
            updateIdsTask = new UpdateMultipleElementIds(work, lastCommonId, deltaId);
            
            long id=0;
            
            // ID des Ereignisses anpassen
             if(event.getId()>lastCommonId){
                 event.setId(event.getId()+deltaId);
             }
             
            // Beziehung zu Begehungen anpassen
            for(int ii=0; ii<historyIds.size();ii++)
            {
                id = historyIds.get(ii);
                if(id > lastCommonId)
                {
                    historyIds.set(ii, id+deltaId);
                }
            }
            for(int ii=0;ii<observationIds.size();ii++)
            {
                id = observationIds.get(ii);
                if(id>lastCommonId){
                    observationIds.set(ii,id+deltaId);
                }
            }
        }
        
        // SetSequence nach den Analysen geschieht erst bei der Ausführung, da weitere
        // Elemente noch die ElementIdSequenceValue erhöhen muessen
        if(lastElementIdWork >= nextElementIdSequenceValue){nextElementIdSequenceValue=lastElementIdWork+1;}
        
        /*
         * Änderungen auf der Master prüfen
         */
        
        boolean newEvent = !elementsMaster.containsKey(event.getUUID());
        // New event: queue a copy and take its shifted work ID as the master ID; known event: use
        // the master's ID.
        if(newEvent)
        {
            idEventMaster = elementsWork.get(event.getUUID()).id;
            tasks.add(new CopyElementToMaster(work, master, elementsWork.get(event.getUUID()), event.getId()));
        }
        else
        {
            idEventMaster = elementsMaster.get(event.getUUID()).id;
        }
        
        for(UUID uuid : elementsWork.keySet())
        {
            SynchronisationFeature e = elementsWork.get(uuid);
            if("history".equals(e.elementtype)){continue;}
            if("planfile".equals(e.elementtype)){continue;} //kommt von Plan
            if("event".equals(e.elementtype)){continue;} //wurde bereits
            
            if("observation".equals(e.elementtype))
            {
                int i = 1;
            }
            
            // The template, info, company and plan check comes before the observation filter here.
            // Observations therefore reach the second branch and are skipped when they are outside
            // the event.
            if(!elementsMaster.containsKey(uuid))
            {
                /// neues Element                
                if(  "event".equals(e.elementtype) 
                  || "locationtemplate".equals(e.elementtype)
                  ||"observationtemplate".equals(e.elementtype)
                  ||"measuretemplate".equals(e.elementtype)
                  ||"info".equals(e.elementtype)
                  ||"company".equals(e.elementtype)
                  ||"plan".equals(e.elementtype))
                {
                    /*
                     Hier muss geprüft werden, ob kein gleiches Objekt ohne Verbindung zur
                     Masterversion bereits besteht. Zum Beispiel: Person in der Master existierte bereits.
                    */
                    boolean foundIdent=false;
                    // First title match in the master replaces the work element; only without a
                    // match is a copy queued.
                    if(useNameIdentity)
                    {
                        for(SynchronisationFeature em: elementsMaster.values())
                        {
                            if(e.compareTitle(em))
                            {
                                foundIdent=true;
                                tasks.add(new ReplaceElementWithMasterElement(work, master, e.id , em.id,e));
                                break;
                            }
                        }
                    }
                    if(!foundIdent)
                    {
                        tasks.add(new CopyElementToMaster(work, master, e, event.getId()));
                    }
                }
                else if( "observation".equals(e.elementtype)&&!observationIds.contains(e.id)){continue;}
                else if( "log".equals(e.elementtype))
                {
                    //Notizen nur übernehmen, wenn sich in diesem Ereignis eine dort notierte Beobachtung befindet
                    CmsElement log=work.loadElement(e.id-(e.id>lastCommonId?deltaId:0), work.getUser());
                    long obsInLogId=log.getLongAttribute("observationid").getLong();
                    if(observationIds.contains(obsInLogId+(obsInLogId>lastCommonId?deltaId:0))){
                        tasks.add(new CopyElementToMaster(work,master,e,event.getId()));}
                }
                else{
                        tasks.add(new CopyElementToMaster(work,master,e,event.getId())); continue;
                    }
                
            }
            
            else if( e.isSameDate(elementsMaster.get(uuid)))
            {
                // Keine Änderungen in Master ermittelt:
                // do nothing               
            }
            else if( "observation".equals(e.elementtype)&&!observationIds.contains(e.id)){
                continue;
            }
            else
            {
                // Änderungen vorgefunden: die Metadaten des Elements im
                // Arbeitsprojekt und im Masterprojekt sind nicht gleich
                SynchronisationFeature em= elementsMaster.get(uuid);
                
                //Versionen in der Arbeitskopie
                ArrayList<Date> workHistory=work.getDatastorage().getElementHistoryDates(e.id -(e.id>lastCommonId?deltaId:0));
                
                //Versionen in der Master
                ArrayList<Date> masterHistory=master.getDatastorage().getElementHistoryDates(e.id);
                
                // Basis der Historie
                if( checkElementHistory(masterHistory, e.lastedit))
                {
                    // Version der Arbeitskopie ist bereits in der Historie des Masters: nichts unternehmen
                }
                else if( checkElementHistory(workHistory, em.lastedit))
                {
                    // Überschreiben in Master
                    tasks.add(new OverwriteElementInMaster(work,master,e, event.getId()));                                        
                }
                else
                {
                    if("location".equals(e.elementtype))
                    {
                        CmsElement e1 =work.loadElement(e.id-(e.id>lastCommonId?deltaId:0),work.getAdminUser());
                        CmsElement e2 =master.loadElement(em.id,master.getAdminUser());
                        
                        // getMD5 with "observations" as argument, without the meta variant analyse
                        // uses, so meta data counts in this comparison.
                        boolean same=e1.getMD5("observations").equals(e2.getMD5("observations"));

                        if(!same)
                        {
                            tasks.add(new SynchronisationConflict(work, master, e, em, event.getId()));
                        }
                    }
                    else 
                     if("observation".equals(e.elementtype))
                    {   
                        //Spezialfall für Begehungen
                        CmsObservation o1 = (CmsObservation) work.loadElement(e.id-(e.id>lastCommonId?deltaId:0), work.getAdminUser());
                        CmsObservation o2 = (CmsObservation) master.loadElement(em.id, master.getAdminUser());
                        
                        // A differing fingerprint with historyAttributes as argument is a
                        // conflict; otherwise the event-specific history is checked.
                        boolean same= o1.getMD5(historyAttributes).equals(o2.getMD5(historyAttributes));
                        if( !same)
                        {
                            //Konflikt, wenn nicht ident ohne History
                            tasks.add(new SynchronisationConflict(work, master, e, em, event.getId()));
                        }
                        else
                        {
                            if(newEvent)
                            {
                                tasks.add(new OverwriteElementInMaster(work,master,e, event.getId()));
                            }
                            else
                            {
                                if(o2.getHistory(idEventMaster)==null){
                                    //Auf Master hat diese Begehung noch keine Historie zum Ereignis
                                    tasks.add(new OverwriteElementInMaster(work, master, e, event.getId()));
                                    // continue skips the history comparison below once the
                                    // overwrite has been queued.
                                    continue;
                                }
                                CmsElement hist1 = o1.getHistory(event.getId()-(e.id>lastCommonId?deltaId:0));
                                CmsElement hist2 = o2.getHistory(idEventMaster);
                                boolean same2 = hist1.getMD5().equals(hist2.getMD5());
                                if(!same2)
                                {
                                    tasks.add(new SynchronisationConflict(work,master,e, em,event.getId()));  
                                }
                            }
                            
                            
                        }
                    }
                    else
                    {
                        ///Konflikt auflösen sonst
                        CmsElement e1 =work.loadElement(e.id-(e.id>lastCommonId?deltaId:0),work.getAdminUser());
                        CmsElement e2 =master.loadElement(em.id,master.getAdminUser());                        
                        
                        // Full fingerprint without per-type argument, so any difference that
                        // analyse passes over for company, info, locationgroup, measuretemplate or
                        // plan yields a conflict here.
                        boolean same = e1.getMD5().equals(e2.getMD5());
                                        
                        if( !same)
                        {
                            tasks.add(new SynchronisationConflict(work, master, e, em, event.getId()));
                        }
                    }
                }
            }
        }
        
        return getResult(tasks);
    }

    
    /**
     * Dates match when they lie less than 1000 ms apart in either direction. Example: dt 5000 ms
     * and an entry of 5900 ms gives 900 and a match, while 6000 ms gives 1000 and none. An empty
     * history returns false.
     */
    private boolean checkElementHistory(ArrayList<Date> history, Date dt)
    {
        long dttime = dt.getTime();
        for(Date dt0: history)
        {
            long dt0time = dt0.getTime();
            long delta = dt0time - dttime;
            if(Math.abs(delta)<1000)
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Summary of the tasks of the most recent analysis.
     */
    public String getResult()
    {
        return getResult(tasks);
    }    
    
    /**
     * One line per given task using its toString text, in list order.
     */
    public String getResultDetails(ArrayList<SynchronisationTask> shownTasks)
    {
        StringBuilder sb = new StringBuilder();
        for(SynchronisationTask task : shownTasks)
        {
            sb.append(task.toString()).append("\n");
        }
        return sb.toString();
    }
    
    
    /**
     * Aktuelle Analyse Zusammenfassung in Ausgabe 
     * @return Zusammenfassung
     */
    public String getResult(ArrayList<SynchronisationTask> shownTasks)
    {
        StringBuilder sb = new StringBuilder();        
        sb.append(app.getProject().getResourceText("sync.event") + ": '");
        sb.append(eventWorkTitle+"'");
        sb.append("\n... "+app.getProject().getResourceText("sync.copy-info")+":");
        
        ArrayList<SynchronisationTask> selTasks = getKeytableTasks();  
        // Categories without tasks add nothing; otherwise a line such as "- 3 " followed by the
        // localized name is appended.
        sb.append(selTasks.size()==0 ? ""
          : ("\n- " + selTasks.size() +" "+app.getProject().getResourceText("sync.lists")));

        selTasks = getElementTasks("plan");  
        sb.append(selTasks.size()==0 ? ""
          : ("\n- " + selTasks.size() +" "+app.getProject().getResourceText("sync.plans")));

        selTasks = getElementTasks("company");  
        sb.append(selTasks.size()==0 ? ""
          : ("\n- " + selTasks.size() +" "+app.getProject().getResourceText("sync.contacts")));
        
        selTasks = getElementTasks("info");  
        sb.append(selTasks.size()==0 ? ""
          : ("\n- " + selTasks.size() +" "+app.getProject().getResourceText("sync.documents")));
        
        // Location, observation and measure templates are counted together under one heading.
        selTasks = getElementTasks("locationtemplate");
        selTasks.addAll(getElementTasks("observationtemplate"));
        selTasks.addAll(getElementTasks("measuretemplate")); //in die gleiche Liste
        
        sb.append(selTasks.size()==0 ? ""
          : ("\n- " + selTasks.size() +" "+app.getProject().getResourceText("sync.templates")));
        
        selTasks = getElementTasks("location");
        sb.append(selTasks.size()==0 ? ""
          : ("\n- " + selTasks.size() +" "+app.getProject().getResourceText("sync.locations")));
        
        selTasks = getElementTasks("observation");
        sb.append(selTasks.size()==0 ? ""
          : ("\n- " + selTasks.size() +" "+app.getProject().getResourceText("sync.observations")));

        // The cast is sound because getConflictTasks only returns SynchronisationConflict
        // instances. One unsolved conflict is enough for the conflicts text, a list of only solved
        // conflicts gives the no-conflicts text, and without any conflict task no line is added.
        boolean conflicts=false;
        for(SynchronisationTask t: getConflictTasks()){
            if(!((SynchronisationConflict)t).isSolved()){conflicts=true;break;}
        }
        if(getConflictTasks().size()>0)
        {
         if(conflicts){sb.append("\n"+app.getProject().getResourceText("sync.conflicts"));}
         else{
             sb.append("\n"+app.getProject().getResourceText("sync.no-conflicts"));
            }
        }
        return sb.toString();
    }

    /**
     * Only top-level tasks whose category is KEYTABLE are returned; a new list is built on every
     * call.
     */
    public ArrayList<SynchronisationTask> getKeytableTasks()
    {
        ArrayList<SynchronisationTask> ts = new ArrayList<SynchronisationTask>();
        for(SynchronisationTask t : tasks)
        {
            if(t.getCategory() == SynchronisationTask.KEYTABLE) // Schlüssellisten-Aufgabe
            {    
                ts.add(t);
            }            
        }
        return ts;
    }

    /**
     * Matches the element type case-insensitively against the task code. It looks both at
     * top-level tasks and at each task's postTasks field; top-level matches come first and
     * post-task matches are appended after them.
     */
    public ArrayList<SynchronisationTask> getElementTasks(String elementtype)
    {
        ArrayList<SynchronisationTask> ts = new ArrayList<SynchronisationTask>();
        ArrayList<SynchronisationTask> ts2 = new ArrayList<SynchronisationTask>();
        for(SynchronisationTask t : tasks)
        {
            if(   t.getCategory() == SynchronisationTask.ELEMENT // Element-Aufgabe
               && t.getCode().equalsIgnoreCase(elementtype))
            {    
                ts.add(t);
            } 
            
            for(SynchronisationTask t2 : t.postTasks)
            {
                if(   t2.getCategory() == SynchronisationTask.ELEMENT
                   && t2.getCode().equalsIgnoreCase(elementtype))
                {    
                    ts2.add(t2);
                }
            }
        }
        ts.addAll(ts2);
        return ts;
    }
   
    /**
     * New list on each call, containing only top-level conflict tasks in their queue order.
     */
    public ArrayList<SynchronisationTask> getConflictTasks()
    {
        ArrayList<SynchronisationTask> ts = new ArrayList<SynchronisationTask>();
        for(SynchronisationTask t : tasks)
        {
            if(   t instanceof SynchronisationConflict)
            {    
                ts.add(t);
            }
        }
        return ts;
    }    

    /**
     * Durchführung der Tasks mit ProgressHandler
     * @param ph
     */
    public void execute(ProgressHandler ph)
    {
        // Without a full licence, execute returns silently and leaves the task lists untouched.
        if(ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL))
        {
            return;
        }
        
        if(!master.isOpen())
        {   
            // A closed master is reopened from the folder recorded at construction, so execute
            // works even if the master was closed after analyse.
            master.open(masterfile, null,null,false,null);
        }

        // Writes an action log entry in the work project naming the master folder and the
        // work-side event ID.
        work.createActionLog("project_sync", 0L, master.getProjectFolder().getAbsolutePath() + "\nEvent-ID: " + idEventWork);
        
        /*
            Umschalten in den determinierten Modus mit 1,2 fachen Fortschritt
        */        
        int countTasks = tasks.size()+1; //1 für die Liste
        // Progress range is 1.2 times the task count plus one, truncated. Example: 10 tasks gives
        // 11 and 13.2, so 13 units; the share beyond countTasks is spread over post, cleanup and
        // conflict tasks later.
        int workunits = (int)(1.2*countTasks);
        
        ph.switchToDeterminate(workunits);
        
        ///Set Sequence Element-ID in Master
        master.getDatastorage().setSequenceValue("idelement", nextElementIdSequenceValue);
        // Renumbering of the work copy has to come first, since the queued element tasks carry
        // features whose IDs are already in the shifted numbering.
        if(updateIdsTask!=null) {updateIdsTask.execute();}
        
        int counter = 1;
        // Event and user tasks run in a first pass, in queue order, so that the master holds the
        // event before it is made current below.
        ph.progress("Ereignisse übertragen ...", counter++);
        for(SynchronisationTask t : tasks)
        {
            if("event".equalsIgnoreCase(t.getCode())){t.execute();}
            if("user".equals(t.getCode())){t.execute();}
            counter++;
        }
        
        //current event ändern
        master.setCurrentEvent((CmsEvent) master.loadElement(idEventMaster, master.getUser()), false);
        
        //Konfliktschritte
        int countConflicts = 0;
        for(SynchronisationTask t : tasks)
        {
            if(t instanceof SynchronisationConflict){countConflicts++;}
        }
        
        boolean overwriteAll = false;
            
        // Second pass over the same list: every task that is neither event, user nor conflict is
        // executed, and its follow-up and cleanup tasks are collected for the final phases.
        for(SynchronisationTask t : tasks)
        {
            ph.progress(counter++);
            
            if(   "event".equalsIgnoreCase(t.getCode())
               || "user".equalsIgnoreCase(t.getCode())
                || (t instanceof SynchronisationConflict))
            {
                /// EventTask und User Task wurden bereits ausgeführt, Konflikte folgen am Ende
            }
            else
            {
                {
                    t.execute();
                    postTasks.addAll(t.getPostSynchronisationTasks());
                    cleanupTasks.addAll(t.getCleanupTasks());
                }
            }
        }
        
        /*
          Nachbereitungsaufgaben ausführen
        */
        double postTaskCount = postTasks.size()+cleanupTasks.size()+getConflictTasks().size();
        // Spreads the remaining progress units over all follow-up work. Example: 13 units, 11
        // counted tasks and 4 follow-up items gives 0.5 per item. With nothing to follow up, the
        // double division yields no exception and the loops below simply do not run.
        double taskStep = (workunits-countTasks)/postTaskCount;
        
        double postCounter = counter;
        // Follow-up tasks run before cleanup tasks, and conflict tasks run last, after every other
        // change has been applied to the master.
        for(SynchronisationTask t : postTasks)
        {
            postCounter+=taskStep;
            ph.progress((int)postCounter);
            t.execute();
        }
        
        for(SynchronisationTask t: cleanupTasks)
        {
            postCounter+=taskStep;
            ph.progress((int)postCounter);
            t.execute();
            
        }
        
        for(SynchronisationTask t : getConflictTasks())
        {    
            postCounter+=taskStep;
            ph.progress((int)postCounter);
            t.execute();
        }  
        
        // After a run all task state is cleared, so another execute needs a fresh analyse to do
        // anything beyond setting the sequence and the current event.
        tasks.clear();
        postTasks.clear();
        cleanupTasks.clear();
        updateIdsTask = null;
    }
    
    /**
     * Copies every upload file of the given attribute from the work project's file location for
     * the element code into the master's temp folder under the item name. Each item is then marked
     * new, so a later save treats it as a new upload.
     */
    private void copyUploadItemsToMaster(CmsElement e, String attributecode, ThemisProject master)
    {
        for(UploadItem item: e.getUploadAttribute(attributecode).getAllUploadItems())
        {
            try {
                File fitem = new File(work.getFileLocation(e.getElementcode()), item.getFilename());
                Util.copy(fitem, new File(master.getProjectProperty("temp"),item.getName()));
            } catch (IOException ex) {
            }
            item.setNew(true);
        }
    }    
    
    /**
     * Speichert ein Element nach Master
     * @param e
     * @param master
     * @param copy - als neues Element wird gespeichert
     * @param ignoreRelations 
     */
    private void saveElementToMaster(CmsElement e, ThemisProject master,  boolean copy, boolean ignoreRelations)
    {
        // Switching the element to the master project first makes the following save go to the
        // master; with copy set, the element is stored as a new record.
        e.setApplication(master);
        if(copy){e.setNew(true);}
        e.save(false, ignoreRelations);
    }
    
    /**
     * Compares keytables by ID rather than by term. For each work ID missing in the master, the
     * terms of all work languages are added under the same ID, and the master table is saved after
     * each added ID.
     */
    private void analyseKeytables()
    {
        List<String> keytables = work.getKeytableNames();
        for(String keytable: keytables)
        {
            ArrayList<Long> copyIds= work.getKeytable(keytable).getIds();
            ArrayList<Long> masterIds= master.getKeytable(keytable).getIds();
            for(long id: copyIds)
            {
                if(!masterIds.contains(id))
                {
                    for(String lang : work.getKeytable(keytable).getLanguages())
                    {
                        master.getKeytable(keytable).addTerm(id, lang, work.getKeytable(keytable).getTerm(id, lang));
                    }
                    master.getKeytable(keytable).save();
                }
            }
        }
    }
    
    public void compareElement(CmsElement ele)
    {
        
        ele.getHistory();
    }    
    
    
}
