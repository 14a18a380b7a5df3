/*
 * Moves documents out of each site's document library into a matching folder tree under the site's
 * archive folder. A document is moved once its end date is far enough in the past, or once its
 * archive date has come. It then mails a report of what moved and deletes empty archive
 * subfolders. execute drives one run: it reads settings through DatabaseUtil, finds candidates
 * with a full-text search and passes them to startArchivalProcess. That method rebuilds each
 * document's folder path under the archive, flags and dates the document, moves it, and retries
 * name clashes in recursive passes that use the static count as a rename suffix. Moved nodes
 * collect in archivedNodes, which execute reads to build report rows and clears when the run ends,
 * and every repository service comes from the injected ServiceRegistry.
 */
package com.jalradex.Jobs;

import com.jalradex.constants.Constants;
import com.jalradex.dto.NodePropertiesDTO;
import com.jalradex.excel.ReportLayout;
import com.jalradex.util.CommonUtil;
import com.jalradex.util.DatabaseUtil;
import com.jalradex.util.EmailUtil;

import java.io.File;
import java.io.Serializable;
import java.nio.file.ProviderNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.model.FileExistsException;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.model.FileInfo;
import org.alfresco.service.cmr.model.FileNotFoundException;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.Path;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.ResultSet;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.ISO9075;
import org.alfresco.util.Pair;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* Scheduler for auto moving documents which are past the
* end date to Archive folder inside site
* -----------------------------
* @description - Scheduler for auto 
* moving documents which are past the end date to Archive
* folder inside site from document library
* -----------------------------
*/
public class ArchiveScheduledJobExecuter {

    private static final Logger LOG = LoggerFactory.getLogger(ArchiveScheduledJobExecuter.class);
    /**
     * Static and shared by every instance, and not thread-safe on its own, so toStringMap formats
     * dates only while holding a lock on it; it yields month-day-year text with two-digit month
     * and day.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
    
    /**
     * Source of every repository service used here; it must be injected through setServiceRegistry
     * before execute runs.
     */
    private ServiceRegistry serviceRegistry;

    /**
     * Static, so shared by every instance: it is the number of the current pass in
     * startArchivalProcess, 0 on the first pass, and serves as the numeric suffix given to renamed
     * files.
     */
    private static int count = 0;
    /**
     * Nodes moved during the current run, collected across all recursive passes. execute replaces
     * it with a new list at the end of every run, so a failed run leaves no nodes for the next one.
     */
    List<NodeRef> archivedNodes = new ArrayList<>();
    
    public void setServiceRegistry (ServiceRegistry serviceRegistry) {
        this.serviceRegistry = serviceRegistry;
    }

    /**
     * DAYS_ARCHIVAL and DOC_URL_PATH are read before the try block, so a non-numeric DAYS_ARCHIVAL
     * throws NumberFormatException out of execute, while a missing one means 0 days. Inside the
     * try every exception is logged at info level and swallowed, so one failure skips the report
     * and folder cleanup but nothing is rethrown to the caller.
     */
    public void execute () {
               
        LOG.info("Running the archive job"+new Date());
        Map<String, String> customProperties = DatabaseUtil.getCustomProperties();
        LOG.info("customProperties size"+customProperties.size());
        int archivePeriod = customProperties.get("DAYS_ARCHIVAL")!=null? Integer.parseInt(customProperties.get("DAYS_ARCHIVAL")):0;
        String docURLPath = customProperties.get("DOC_URL_PATH")!=null? customProperties.get("DOC_URL_PATH"):"https://docs.example:7070/share/page/alfresco-view-document?path=";
        // With DAYS_ARCHIVAL set to 30 the search asks for end dates up to 30 days before now.
        List<NodeRef> archivalNodes = getNodesEligibleForArchival(archivePeriod);
        List<NodeRef> archiveEmptyFoldersForDeletion = new ArrayList<>();
        try {
            startArchivalProcess(archivalNodes, customProperties);
            
            // Reset only after all recursive passes have finished, so the next run again starts
            // its renames from _1.
            count = 0;
            NodeService nodeService = serviceRegistry.getNodeService();
            PermissionService permissionService = serviceRegistry.getPermissionService();
            FileFolderService fileFolderService = serviceRegistry.getFileFolderService();
            List<NodePropertiesDTO> archivedNodesProp = new ArrayList<>();
            
            // archivedNodes holds only nodes whose move succeeded, so each row describes a
            // document already in its archive location.
            for (NodeRef nodeRef : archivedNodes) {
                 LOG.info("Get property started for NodeRef:: " + nodeRef.toString());
                 String docName = "";
                 String siteName = "";
                 String startDate = "";
                 String endDate = "";
                 String archiveDate = "";
                 String persona = "";
                 String docPath = "";
                 String docURL = "";
                 NodePropertiesDTO nodeProperties = new NodePropertiesDTO();
                 Map<QName, Serializable> propertyMap = nodeService.getProperties(nodeRef);
                 // Keys are prefixed names such as cm:name, and the second element of each pair is
                 // the value as text, with dates in MM-dd-yyyy form. A property absent or null on
                 // the node has no key, so the matching field below stays empty.
                 Map<String, Pair<String, String>> properties = toStringMap(propertyMap);
                 
                 if (properties.get("cm:name") != null && properties.get("cm:name").getSecond() != null) {
                     docName = properties.get("cm:name").getSecond();
                 }
                 LOG.info("Doc Name:: "+ docName);
                 
                 if (properties.get("mikdoc:persona") != null && properties.get("mikdoc:persona").getSecond() != null) {
                     persona = properties.get("mikdoc:persona").getSecond();
                 }
                 LOG.info("Persona:: "+ persona);
                 
                 if (properties.get("mikdoc:startDate") != null && properties.get("mikdoc:startDate").getSecond() != null) {
                     startDate = properties.get("mikdoc:startDate").getSecond();
                 }
                 LOG.info("Start Date:: "+ startDate);
                 
                 if (properties.get("mikdoc:endDate") != null && properties.get("mikdoc:endDate").getSecond() != null) {
                     endDate = properties.get("mikdoc:endDate").getSecond();
                 }
                 LOG.info("End Date:: "+ endDate);
                 
                 if (properties.get("mikdoc:archiveDate") != null && properties.get("mikdoc:archiveDate").getSecond() != null) {
                     archiveDate = properties.get("mikdoc:archiveDate").getSecond();
                 }
                 LOG.info("Archive Date:: "+ archiveDate);
                 
                 // The display path covers only the folders holding the node, which is why the
                 // document name is appended separately when the URL is built.
                 Path path = nodeService.getPath(nodeRef);
                 LOG.info("Path:: "+ path);
                 docPath = path.toDisplayPath(nodeService, permissionService);
                 LOG.info("Display Path:: "+ docPath);
                 // Once the SITES_HOME prefix is gone the path begins with the site name, so the
                 // text up to the first slash becomes siteName. At least one slash must remain
                 // here, or substring throws and the catch ends the rest of the run.
                 docPath = docPath.replace(Constants.SITES_HOME, "");
                 siteName = docPath.substring(0, docPath.indexOf("/"));
                 // The whole site-relative path plus name is encoded as one component, so its
                 // slashes become %2F inside the URL.
                 docURL = docURLPath+ encodeURIComponent("/" + docPath + "/" + docName);
                 // Trims twice: first the site segment, then the top folder under the site,
                 // leaving only the subfolders below it. Example: a trimmed path
                 // siteA/X/reports/q1 gives siteName siteA and docPath reports/q1, while siteA/X
                 // gives an empty docPath.
                 docPath = docPath.substring ( (docPath.indexOf ("/") + 1), docPath.length ());
                 if(docPath.contains("/")) {
                     docPath = docPath.substring ( (docPath.indexOf ("/") + 1), docPath.length ());
                 } else {
                     docPath = "";
                 }
                 
                 nodeProperties.setDocName(docName);
                 nodeProperties.setSiteName(siteName);
                 nodeProperties.setStartDate(startDate);
                 nodeProperties.setEndDate(endDate);
                 nodeProperties.setArchiveDate(archiveDate);
                 nodeProperties.setPersona(persona);
                 nodeProperties.setDocPath(docPath);
                 nodeProperties.setDocURL(docURL);
                 
                 archivedNodesProp.add(nodeProperties);
            }
            // Called even when nothing was archived; emailArchivedDocs then sends the mail with an
            // empty report file name.
            emailArchivedDocs(archivedNodesProp, Constants.ARCHIVED_DOC_REPORT_PATH, customProperties);
            
            //After successful archival delete empty folders
            archiveEmptyFoldersForDeletion = getArchiveFolderNodes();
            for(NodeRef folderNode: archiveEmptyFoldersForDeletion) {
                List<ChildAssociationRef> childAssoc = nodeService.getChildAssocs(folderNode);
                // Any child association counts, so a folder is deleted only when it holds nothing
                // at all.
                if(childAssoc.isEmpty()) {
                    LOG.info("Folder with node Ref::"+folderNode+" is empty.");
                    fileFolderService.delete(folderNode);
                }
                
            }
           
            
        } catch (NullPointerException n1) {
            LOG.info(":::: NullPointerException ::::");
            LOG.info(n1.getMessage());
        } catch (ProviderNotFoundException p) {
            LOG.info(":::: ProviderNotFoundException ::::");
            LOG.info(p.getMessage());
        } catch (AlfrescoRuntimeException a) {
            LOG.info(":::: AlfrescoRuntimeException ::::");
            LOG.info(a.getMessage());
        } catch (Exception e) {
            LOG.info("Couldn't run archival:::: "+new Date());
            LOG.info(e.getMessage());
        } finally {
            archivedNodes= new ArrayList<>();
        }
    }
    
    
    /**
     * Builds the report only when there are rows, but always sends the mail; with no rows fileName
     * stays empty. EMAIL_TO is split on commas without trimming, so spaces after commas stay in
     * the addresses. Report and mail failures are logged and swallowed, so they do not stop the
     * folder cleanup in execute.
     */
    private void emailArchivedDocs(List<NodePropertiesDTO> archivedNodesProp, String archivedDocReportPath, Map<String, String> customProperties){
        try{
            EmailUtil emailUtil = new EmailUtil();
            List<String> emailIds = customProperties.get("EMAIL_TO")!=null ? Arrays.asList(customProperties.get("EMAIL_TO").split(",")):Arrays.asList("it-support@mail.example".split(","));
            String fileName = "";
            LOG.info("Sending just archived doc report to the mail address: "+Arrays.toString(emailIds.toArray()));
            
            if(archivedNodesProp!=null && archivedNodesProp.size()>0) {
                // mkdir creates only the last directory of the path and returns false, without
                // throwing, if that directory already exists or its parent is missing.
                File directory = new File(archivedDocReportPath);
                directory.mkdir();
                LOG.info("Calling archivedDocReport function");
                // The base name joins the report directory, a constant name and the current
                // date-time, so each run gets its own file; ReportLayout returns the name that is
                // then handed to the mailer.
                fileName = archivedDocReportPath+Constants.ARCHIVED_DOC_REPORT+CommonUtil.getCurrentDateTime();
                fileName = ReportLayout.archivedDocReport(archivedNodesProp, fileName);
                LOG.info("Full file Name::"+fileName);
            } else {
                LOG.info("No documents archived today");
            }
            
            // ENV_VARIABLE overrides the environment label given to the mailer, with Constants.ENV
            // as the fallback.
            String environment = customProperties.get("ENV_VARIABLE")!=null? customProperties.get("ENV_VARIABLE"): Constants.ENV; 
            emailUtil.emailJustArchivedNodes(emailIds, fileName, environment); 
        } catch (NullPointerException n) {
            LOG.info("NullPointerException:: "+new Date());
            LOG.info(n.getMessage());
        } catch (Exception e) {
            LOG.info("Error in mailing"+new Date());
            LOG.info(e.getMessage());
        }
        
    }
    
    
    /**
     * Turns the property map into prefixed-name keys, such as cm:name, mapped to pairs of the
     * value's class name and its text. A failure part way through is logged and the entries
     * collected so far are returned, so callers get a partial map rather than an exception.
     */
    private Map<String, Pair<String, String>> toStringMap(Map<QName, Serializable> propertyMap) {
        Map<String, Pair<String, String>> resultMap = new HashMap<String, Pair<String, String>>();
        final NamespaceService namespaceService = serviceRegistry.getNamespaceService();
        try{
            // For each of the node's properties, get a String representation of its type
            // and its value and store these in the map.
            for (QName propertyName: propertyMap.keySet()) {
               Serializable propertyValue = propertyMap.get(propertyName);
               
               // If we get a property value back which is null, discard it.
               if (propertyValue!=null) {
                   String propertyType = propertyValue.getClass().getName();
                   String stringValue = propertyValue.toString();
                   // The exact class name is compared, so only java.util.Date itself is formatted;
                   // a subclass keeps its toString text.
                   if (propertyType.equals("java.util.Date")) {
                       synchronized (sdf) {
                           stringValue = sdf.format(propertyValue);
                       }
                   }
                   resultMap.put( propertyName.toPrefixString(namespaceService), new Pair<String, String>(propertyType, stringValue) );
               }
            }
        } catch (NullPointerException n) {
            LOG.info("NullPointerException in toStringMap::"+n.getMessage());
        } catch (Exception e) {
            LOG.info("Exception in toStringMap::"+e.getMessage());
        }
        return resultMap;
    }
    
    /**
     * Gives the result of JavaScript's encodeURIComponent by running it in a script engine created
     * on each call. If the JVM has no engine named JavaScript, getEngineByName returns null and
     * the call throws NullPointerException, which execute catches.
     */
    public String encodeURIComponent(String docURL) throws Exception{
        ScriptEngineManager factory = new ScriptEngineManager();
        ScriptEngine engine = factory.getEngineByName("JavaScript");
        // Passed as a binding so characters in the path can't change the script
        engine.put("docURL", docURL);
        return (String)engine.eval("encodeURIComponent(docURL)");
    }
    
    /**
     * Handles one pass over the given nodes, then increments count and recurses on the nodes whose
     * move failed with FileExistsException. Each deeper pass renames those nodes with the new
     * count before moving them. A rename or move that still collides sends the node on to the next
     * pass with a higher suffix, so recursion stops only when a pass has no clashes. An error on
     * one node is logged and the loop moves on to the next.
     */
    private void startArchivalProcess(List<NodeRef> archivalNodes, Map<String, String> customProperties) throws Exception {
        
        NodeRef destination = null;
        NodeRef parent = null;
        
        LOG.info("Number of nodes eligible for archival: "+ archivalNodes.size());
        List<NodeRef> nodesToRename= new ArrayList<>();
        for (NodeRef nodeRef : archivalNodes) {
            LOG.info("Process started for NodeRef:: " + nodeRef.toString());
            NodeService nodeService = serviceRegistry.getNodeService();
            PermissionService permissionService = serviceRegistry.getPermissionService();
            FileFolderService fileFolderService = serviceRegistry.getFileFolderService();
            try {
                // moveFrom below needs the folder the node currently sits in as its source.
                ChildAssociationRef parentAssoc = nodeService.getPrimaryParent(nodeRef);
                parent = parentAssoc.getParentRef();
                
                Path path = nodeService.getPath(nodeRef);
                String displayPath = path.toDisplayPath(nodeService, permissionService);
                LOG.info("Absolute Path is:: " + displayPath);
                String destPath = "";
                int skipFlag = 0;
                // Only nodes whose display path contains the document library constant are
                // archived; any other node falls to the else branch and is left where it is.
                if(displayPath.contains(Constants.DOCUMENT_LIBRARY)) {
                    // Skip entries are matched as substrings anywhere in the display path, so an
                    // entry also matches longer folder names that contain it. A configured
                    // ARCHIVE_SKIP_FOLDERS replaces the default list rather than adding to it. Its
                    // entries are trimmed, and empty ones skip nothing.
                    String[] SKIP_FOLDERS = customProperties.get("ARCHIVE_SKIP_FOLDERS")!=null?customProperties.get("ARCHIVE_SKIP_FOLDERS").split(","):Constants.ARCHIVE_SKIP_FOLDERS;
                    for(String skipFolder:SKIP_FOLDERS){
                        if(!skipFolder.trim().isEmpty() && displayPath.contains(skipFolder.trim())){
                            skipFlag = 1;
                            break;
                        }
                            
                    }
                    if(skipFlag == 1){
                        continue;
                    }
                    // The destination is built by replacing every document library segment with
                    // the archive segment and dropping the sites prefix, so the archive mirrors
                    // the original folder layout, site name first.
                    destPath = displayPath.replace(Constants.DOCUMENT_LIBRARY, Constants.ARCHIVE);
                    destPath = destPath.replace(Constants.SITES_HOME, "");
                    LOG.info("Complete Archive Path is::" + destPath);
                    // StringUtils.split drops empty tokens, so leading, trailing or doubled
                    // slashes never yield an empty folder name.
                    List<String> pathElements = Arrays.asList(StringUtils.split(destPath, '/'));
                    String homePath = Constants.SITES_HOME_PATH;
                    NodeRef parentFolderRef = getNodeByPath(homePath);
                    // Walks the segments from the sites home node, reusing each existing folder
                    // and creating each missing one under the current parent. homePath grows on
                    // both branches because a later existing segment is resolved by the full XPath
                    // of every segment before it, with names ISO9075-encoded so characters such as
                    // spaces are valid in the XPath.
                    for (String fldr: pathElements) {
                       boolean isPresent = isFolderAvailable(parentFolderRef, fldr); 
                       homePath = homePath + "/cm:" + ISO9075.encode(fldr);
                       LOG.info("Encoded Home Path::" + homePath);
                       
                       if(!isPresent) {
                           QName contentQName = QName.createQName(Constants.CONTENT_MODEL_FOLDER_URI);
                           // The plain name is used here; only the XPath lookup needs the encoded
                           // form.
                           FileInfo nodeInfo = fileFolderService.create(parentFolderRef, fldr, contentQName);
                           LOG.info("New Folder Info::"+nodeInfo);
                           parentFolderRef = nodeInfo.getNodeRef();
                       } else {
                           parentFolderRef = this.getNodeByPath(homePath);
                       } 
                    }
                    
                    destination = parentFolderRef;
                    LOG.info("File Move Start");
                    LOG.info("count: "+count);
                    // count is 0 on the first pass, so only nodes sent back after a name clash in
                    // the destination are renamed.
                    if(count > 0) {
       
                        String fileName = (String)nodeService.getProperty(nodeRef, ContentModel.PROP_NAME);
                        LOG.info("Old File Name::"+fileName);
                        try {
                            // Replace an existing one- or two-character "_" suffix with the current count, otherwise append it
                            String newFileName="";
                            if(fileName.contains(".")){
                                if(fileName.contains("_")){
                                    // The suffix test looks only at where the last underscore sits
                                    // relative to the last dot. With count 2, report_1.pdf and
                                    // report.pdf both become report_2.pdf; a_bc.pdf also matches
                                    // and becomes a_2.pdf, while my_file.pdf does not match and
                                    // becomes my_file_2.pdf.
                                    if(fileName.lastIndexOf("_") == fileName.lastIndexOf(".") - 2 || fileName.lastIndexOf("_") == fileName.lastIndexOf(".") - 3){
                                        newFileName = fileName.substring(0,fileName.lastIndexOf("_"))+"_"+count+fileName.substring(fileName.lastIndexOf("."),fileName.length());
                                    }else{
                                        newFileName = fileName.substring(0,fileName.lastIndexOf("."))+"_"+count+fileName.substring(fileName.lastIndexOf("."),fileName.length());
                                    }
                                }else{
                                    newFileName = fileName.substring(0,fileName.lastIndexOf("."))+"_"+count+fileName.substring(fileName.lastIndexOf("."),fileName.length());
                                }
                            }else{
                                // With no extension the same rule applies to the end of the name:
                                // with count 1, "memo" and "ab" become "memo_1" and "ab_1", and
                                // "memo_3" becomes "memo_1".
                                if(fileName.contains("_") && (fileName.lastIndexOf("_") == fileName.length() - 2 || fileName.lastIndexOf("_") == fileName.length() - 3)){
                                    newFileName = fileName.substring(0,fileName.lastIndexOf("_"))+"_"+count;
                                }else{
                                    newFileName = fileName+"_"+count;
                                }
                            }
                            LOG.info("New Name will be::"+newFileName);
                            
                            // The rename happens in the node's current folder, before the move; a
                            // clash there is caught below, and the move is still tried with the
                            // old name.
                            final FileInfo fileInfo = fileFolderService.rename(nodeRef, newFileName);
                            LOG.info("Name changed to fileInfo.getName()::"+fileInfo.getName());
                            
                            LOG.info("New Path is nodeService.getPath(nodeRef)::"+nodeService.getPath(nodeRef));
                            LOG.info("New Path isnodeService.getPaths(nodeRef, false)::"+nodeService.getPaths(nodeRef, false));
                            nodeRef = fileInfo.getNodeRef();
                            
                        } catch (FileExistsException e) {
                            LOG.info(":::: FileExistsException while renaming::::");
                        } catch (FileNotFoundException e) {
                            LOG.info(":::: FileNotFoundException while renaming::::");
                        }
                    }
                    // The archived flag and the archive date are written before the move, so they
                    // are already set on a node whose move then fails and is retried or dropped.
                    QName propertyQName = QName.createQName(Constants.MIKHUB_CONTENT_MODEL_URI, Constants.DOC_IS_ARCHIVE_PROPERTY);
                    LOG.info("isArchived flag before updating in Scheduler Job::"+nodeService.getProperty(nodeRef, propertyQName));
                    Serializable value = true;
                    nodeService.setProperty(nodeRef, propertyQName, value);
                    LOG.info("isArchived flag after updating in Scheduler Job::"+nodeService.getProperty(nodeRef, propertyQName));
                    
                    propertyQName = QName.createQName(Constants.MIKHUB_CONTENT_MODEL_URI, Constants.DOC_ARCHIVE_DATE_PROPERTY);
                    LOG.info("Archive date before updating in Scheduler Job::"+nodeService.getProperty(nodeRef, propertyQName));
                    // The archive date is stamped with the time of this run, replacing any
                    // archiveDate that made the node eligible.
                    value = new Date();
                    nodeService.setProperty(nodeRef, propertyQName, value);
                    LOG.info("Archive date after updating in Scheduler Job::"+nodeService.getProperty(nodeRef, propertyQName));
                    
                    LOG.info("Node to be moved:: "+nodeRef);
                    LOG.info("Source Node:: "+parent);
                    LOG.info("Destination Node:: "+destination);
                    try {
                        
                        // A null new name keeps the node's current name, including any suffix
                        // added above. A name clash in the destination queues the node for the
                        // next pass, while a missing node is logged and dropped.
                        fileFolderService.moveFrom(nodeRef, parent, destination, null);
                        // Only successful moves reach the list that execute reports on.
                        archivedNodes.add(nodeRef);
                        LOG.info("File Moved Successfully");
                    }catch (FileExistsException fe) {
                        
                        LOG.info(":: FileExistsException while moving::::");
                        nodesToRename.add(nodeRef);
                    } catch (FileNotFoundException fnf) {
                        LOG.info(":: FileNotFoundException while moving::::");
                        LOG.info(fnf.getMessage());
                    } 
                    
                } else {
                    LOG.info("File is already present in Archive");
                }
            } catch (NullPointerException n) {
                LOG.info("NullPointerException:: "+new Date());
                LOG.info(n.getMessage());
            } catch (AlfrescoRuntimeException a) {
                LOG.info("AlfrescoRuntimeException:: "+new Date());
                LOG.info(a.getMessage());
            } catch (Exception e) {
                LOG.info("Couldn't run archival: "+new Date());
                LOG.info(e.getMessage());
            }
        }
        LOG.info("No. of nodes to rename before moving:: "+nodesToRename.size());
        // Each deeper pass handles only the clashing nodes from this pass, and count keeps growing
        // across passes until execute resets it.
        if(nodesToRename.size()>0){
            count++;
            this.startArchivalProcess(nodesToRename, customProperties);
        }
    }
    
    /**
     * Looks the name up directly among the source's contains children and returns false for a null
     * source or name. A child with that name that is not a folder counts as absent, so the caller
     * then tries to create a folder with the same name.
     */
    private boolean isFolderAvailable(NodeRef source, String folderName) {
        boolean isPresent = false;
        NodeService nodeService = this.serviceRegistry.getNodeService();
        FileFolderService fileFolderService = serviceRegistry.getFileFolderService();
        if ((source == null) || (folderName == null)) { return isPresent; }
        NodeRef folder = nodeService.getChildByName(source, ContentModel.ASSOC_CONTAINS, folderName);
        if ((folder != null) && (fileFolderService.getFileInfo(folder).isFolder())) {
            LOG.info("Folder " + folderName + " is already present");
            isPresent = true;
        } else {
            LOG.info("Folder::" + folderName + " is not present, Needs to be created");
            isPresent = false;
        } 
        return isPresent;
    }
    
    /**
     * Runs an XPath query against the workspace store and returns the first match. No match throws
     * AlfrescoRuntimeException with a fixed message whatever the path, and startArchivalProcess
     * catches it for that node; the result set is closed either way.
     */
    private NodeRef getNodeByPath(String path) {
        NodeRef nodeRef = null;
        ResultSet rs = null;
      try {
        SearchService searchService = this.serviceRegistry.getSearchService();
        LOG.info("Path for XPATH Query:::: " + path);
        rs = searchService.query(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, SearchService.LANGUAGE_XPATH, path);
        if (rs.length() == 0)
          throw new AlfrescoRuntimeException("Didn't find Company Home"); 
        if (rs.length() > 0)
          nodeRef = rs.getNodeRef(0); 
      } finally {
        if (rs != null)
          rs.close();
      }
      return nodeRef;
    }
    
    /**
     * Returns each mikdoc:mik_doc anywhere under a site's documentLibrary that has no archive date
     * and an end date at least archivePeriod days ago, or whose archive date has been reached.
     * With archivePeriod 0 the end-date range ends at now. Any failure is logged and an empty list
     * is returned, so execute then archives nothing.
     */
    public List<NodeRef> getNodesEligibleForArchival(int archivePeriod) {
        ResultSet resultSet = null;
        List<NodeRef> nodeRefs = new ArrayList<>();
        String searchQuery = "";
        try{
            // The colon in each property name is escaped with a backslash after @ and ISNULL, as
            // the query language requires.
            searchQuery="TYPE:\"mikdoc:mik_doc\" AND PATH:\"/app:company_home/st:sites/*/cm:documentLibrary//*\" AND ((@mikdoc\\:endDate:[MIN TO NOW-"+
                    archivePeriod+
                    "DAY] AND ISNULL:mikdoc\\:archiveDate) OR "+
                    "@mikdoc\\:archiveDate:[MIN TO NOW])"; 
            LOG.info("Archival Search Query before search:: "+searchQuery+" , StoreRef: "+StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
            SearchService searchService = serviceRegistry.getSearchService();
            resultSet = searchService.query(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, SearchService.LANGUAGE_FTS_ALFRESCO, searchQuery);
            if(resultSet != null){
                LOG.info("Length of Search Result::"+resultSet.length());
                nodeRefs = resultSet.getNodeRefs();
                
            }
            return nodeRefs;
        } catch (NullPointerException n) {
            LOG.info("NullPointerException in search query method ");
            LOG.info(n.getMessage());
            return nodeRefs;
        } catch (AlfrescoRuntimeException a) {
            LOG.info("AlfrescoRuntimeException in search query method ");
            LOG.info(a.getMessage());
            return nodeRefs;
        } catch (Exception e) {
            LOG.info("Exception in search query method ");
            LOG.info(e.getMessage());
            return nodeRefs;
        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
        }
    }
    
    /**
     * Lists folders at least two levels below each site's documentLibrary, logging any failure and
     * returning an empty list in that case, as the other searches do.
     */
    public List<NodeRef> getDocLibraryFolderNodes() {
        ResultSet resultSet = null;
        List<NodeRef> nodeRefs = new ArrayList<>();
        String searchQuery = "";
        try{
            searchQuery="TYPE:\"cm:folder\" AND PATH:\"/app:company_home/st:sites/*/cm:documentLibrary/*//*\"";
                    
            LOG.info("Archive Folders Search Query before search:: "+searchQuery+" , StoreRef: "+StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
            SearchService searchService = serviceRegistry.getSearchService();
            resultSet = searchService.query(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, SearchService.LANGUAGE_FTS_ALFRESCO, searchQuery);
            if(resultSet != null){
                LOG.info("Length of Search Result::"+resultSet.length());
                nodeRefs = resultSet.getNodeRefs();
            }
            return nodeRefs;
        } catch (NullPointerException n) {
            LOG.info("NullPointerException in folder search query method ");
            LOG.info(n.getMessage()); 
            return nodeRefs;
        } catch (AlfrescoRuntimeException a) {
            LOG.info("AlfrescoRuntimeException in folder search query method ");
            LOG.info(a.getMessage());
            return nodeRefs;
        } catch (Exception e) {
            LOG.info("Exception in folder search query method ");
            LOG.info(e.getMessage());
            return nodeRefs;
        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
        }
    }
    
    /**
     * Same search pattern under each site's cm:archive folder; on any failure it returns an empty
     * list, so execute deletes no folders in that run.
     */
    public List<NodeRef> getArchiveFolderNodes() {
        ResultSet resultSet = null;
        List<NodeRef> nodeRefs = new ArrayList<>();
        String searchQuery = "";
        try{
            searchQuery="TYPE:\"cm:folder\" AND PATH:\"/app:company_home/st:sites/*/cm:archive/*//*\"";
                    
            LOG.info("Archive Folders Search Query to delete if empty before search:: "+searchQuery+" , StoreRef: "+StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
            SearchService searchService = serviceRegistry.getSearchService();
            resultSet = searchService.query(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, SearchService.LANGUAGE_FTS_ALFRESCO, searchQuery);
            if(resultSet != null){
                LOG.info("Length of Search Result::"+resultSet.length());
                nodeRefs = resultSet.getNodeRefs();
            }
            return nodeRefs;
        } catch (NullPointerException n) {
            LOG.info("NullPointerException in folder search query method ");
            LOG.info(n.getMessage());
            return nodeRefs;
        } catch (AlfrescoRuntimeException a) {
            LOG.info("AlfrescoRuntimeException in folder search query method ");
            LOG.info(a.getMessage());
            return nodeRefs;
        } catch (Exception e) {
            LOG.info("Exception in folder search query method ");
            LOG.info(e.getMessage());
            return nodeRefs;
        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
        }
    }
}
