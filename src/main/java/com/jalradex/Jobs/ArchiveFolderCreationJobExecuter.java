/*
 * Finds repository documents whose archiving is due and builds a matching folder tree under each
 * site's archive area, so they can later be moved there. getNodesEligibleForArchival runs a
 * full-text search that returns candidate nodes. execute then derives a destination path from each
 * node's display path and drops nodes that match a skip list. It walks that path segment by
 * segment from the sites home, creating any folder that is missing. All services come from the
 * ServiceRegistry, which must be injected before execute runs. Errors for one node are logged and
 * that node is skipped.
 */
package com.jalradex.Jobs;

import com.jalradex.constants.Constants;
import com.jalradex.util.DatabaseUtil;

import java.nio.file.ProviderNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.model.FileInfo;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.Path;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.ResultSet;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.ISO9075;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state other than the injected registry; every method fetches the service it needs from
 * the registry on each call.
 */
public class ArchiveFolderCreationJobExecuter {

	private final static Logger LOG = LoggerFactory
			.getLogger(ArchiveFolderCreationJobExecuter.class);
	private ServiceRegistry serviceRegistry;

	public void setServiceRegistry(ServiceRegistry serviceRegistry) {

		this.serviceRegistry = serviceRegistry;
	}

	public ServiceRegistry getServiceRegistry() {

		return this.serviceRegistry;
	}

	public void execute() {

		LOG.info("Running the archive folder creation job"
				+ new Date());

		// Returns an empty list when the search fails, in which case the loop below does nothing.
		List<NodeRef> archivalNodes = getNodesEligibleForArchival();
		// In this job only the optional ARCHIVE_SKIP_FOLDERS entry is read from these properties.
		Map<String, String> customProperties = DatabaseUtil.getCustomProperties();
		LOG.info("customProperties size" + customProperties.size());
		// An exception thrown outside the per-node try below, for example while building the
		// display path, is caught at the bottom and ends the run for all remaining nodes.
		try{
		for (NodeRef nodeRef : archivalNodes) {
			LOG.info("Folder creation process started for NodeRef:: "
					+ nodeRef.toString());

			NodeService nodeService = serviceRegistry.getNodeService();
			PermissionService permissionService = serviceRegistry
					.getPermissionService();
			FileFolderService fileFolderService = serviceRegistry
					.getFileFolderService();
			Path path = nodeService.getPath(nodeRef);
			String displayPath = path
					.toDisplayPath(nodeService, permissionService);
			LOG.info("Absolute Path is:: " + displayPath);
			String destPath = "";
			int skipFlag = 0;
			// Only nodes whose display path contains DOCUMENT_LIBRARY are processed; any other
			// node is just logged and left alone.
			if (displayPath.contains(Constants.DOCUMENT_LIBRARY)) {
				// A comma-separated database value replaces the built-in skip list entirely; it is
				// not merged with it.
				String[] SKIP_FOLDERS = (customProperties.get("ARCHIVE_SKIP_FOLDERS")!=null? customProperties.get("ARCHIVE_SKIP_FOLDERS").split(","): Constants.ARCHIVE_SKIP_FOLDERS);
				for (String skipFolder : SKIP_FOLDERS) {
					// Skip entries match as plain substrings anywhere in the path, so an entry
					// "Temp" also skips a folder named "Templates". Entries are trimmed, and empty
					// ones skip nothing.
					if (!skipFolder.trim().isEmpty() && displayPath.contains(skipFolder.trim())) {
						skipFlag = 1;
						break;
					}
				}
				if (skipFlag == 1) {
					continue;
				}

				// String.replace swaps every occurrence of DOCUMENT_LIBRARY, not only the first.
				destPath = displayPath.replace(Constants.DOCUMENT_LIBRARY, Constants.ARCHIVE);

				String homePath = "";
				NodeRef parentFolderRef = null;
				String folder = "";
				try {

					destPath = destPath.replace(Constants.SITES_HOME, "");
					LOG.info("Complete Archive Path is::" + destPath);
					// StringUtils.split merges adjacent separators and returns no empty tokens, so
					// "/a//b" gives ["a", "b"] even after a prefix is removed.
					List<String> pathElements = Arrays.asList(StringUtils
							.split(destPath, '/'));

					homePath = Constants.SITES_HOME_PATH;

					// If the sites home cannot be found, this throws before any segment is read,
					// so the handler below is called with a null parent and an empty folder name.
					parentFolderRef = getNodeByPath(homePath);

					for (String fldr : pathElements) {
						folder = fldr;
						boolean isPresent = isFolderAvailable(
								parentFolderRef, fldr);
						// homePath is extended whether or not the folder exists, with each name
						// ISO9075-encoded for XPath; "Q1 Reports" is appended as
						// "/cm:Q1_x0020_Reports".
						homePath = new StringBuilder(homePath).append("/cm:")
								.append(ISO9075.encode(fldr))
								.toString();
						LOG.info("Encoded Home Path::" + homePath);
						if (!isPresent) {
							QName contentQName = QName.createQName(
									Constants.CONTENT_MODEL_FOLDER_URI);
							FileInfo nodeInfo = fileFolderService.create(
									parentFolderRef, fldr, contentQName);
							LOG.info("New Folder Info::" + nodeInfo);


							// The new folder becomes the parent for the next segment, so deeper
							// levels are created inside it without another XPath lookup.
							parentFolderRef = nodeInfo.getNodeRef();
						} else {
							// An existing folder is resolved by XPath on the extended homePath. If
							// nothing matches, getNodeByPath throws AlfrescoRuntimeException,
							// which is handled below.
							parentFolderRef = getNodeByPath(homePath);
						}
					}

				} catch (NullPointerException n1) {
					LOG.info(":::: NullPointerException in folder creation Job inside ::::");
					LOG.info(n1.getMessage());
					continue;
				} catch (AlfrescoRuntimeException a) {
					LOG.info(":::: AlfrescoRuntimeException in folder creation Job inside ::::");

					// Makes one more attempt to create the segment that was being processed when
					// the exception occurred, under the last parent that was resolved.
					createFailedFolder(parentFolderRef, folder);

					LOG.info(a.getMessage());

					continue;

				} catch (Exception e) {
					LOG.info(":::: Exception in folder creation Job inside ::::");
					LOG.info(e.getMessage());

					continue;


				}

			} else {
				LOG.info("File is already present in Archive");
			}
		}
		}
		catch(NullPointerException n1){
			LOG.info(":::: NullPointerException in folder creation Job::::");
			LOG.info(n1.getMessage());
		}
		catch(ProviderNotFoundException p){
			LOG.info(":::: ProviderNotFoundException in folder creation Job in folder creation Job ::::");
			LOG.info(p.getMessage());
		}
		catch (AlfrescoRuntimeException a) {
				LOG.info(":::: AlfrescoRuntimeException in folder creation Job ::::");

				
				LOG.info(a.getMessage());

		} 
		catch (Exception e) {
			LOG.info("Couldn't run archive folder creation Job:::: "
					+ new Date());
			LOG.info(e.getMessage());
		} 
	
	}

	/**
	 * Attempts a single folder creation and logs any exception instead of throwing it, so execute
	 * always moves on to the next node.
	 */
	private void createFailedFolder(NodeRef parentFolderRef, String folder) {
		FileFolderService fileFolderService = serviceRegistry
				.getFileFolderService();
		try {
			QName contentQName = QName.createQName(
					Constants.CONTENT_MODEL_FOLDER_URI);
			FileInfo nodeInfo = fileFolderService.create(parentFolderRef,
					folder, contentQName);
			LOG.info("New Folder Info::" + nodeInfo);
		}catch(NullPointerException n1){
			LOG.info(":::: NullPointerException in re folder creation Job::::");
			LOG.info(n1.getMessage());
		}
		catch(ProviderNotFoundException p){
			LOG.info(":::: ProviderNotFoundException in re folder creation Job in folder creation Job ::::");
			LOG.info(p.getMessage());
		}
		catch (AlfrescoRuntimeException a) {
				LOG.info(":::: AlfrescoRuntimeException in re folder creation Job ::::");

				
				LOG.info(a.getMessage());

		} 
		catch (Exception e) {
			LOG.info("Couldn't run archive re folder creation Job:::: "
					+ new Date());
			LOG.info(e.getMessage());
		} 
	}

	/**
	 * Returns true only when a child with this name exists under source and is a folder. It
	 * returns false for a null source or name, and also when a same-named child exists but is not
	 * a folder.
	 */
	private boolean isFolderAvailable(NodeRef source, String folderName) {
		boolean isPresent = false;
		NodeService nodeService = serviceRegistry.getNodeService();
		FileFolderService fileFolderService = serviceRegistry
				.getFileFolderService();
		NodeRef folder;
		if (source != null && folderName != null) {

			folder = nodeService.getChildByName(source,
					ContentModel.ASSOC_CONTAINS, folderName);
			// if child folder exists and it is a folder
			if (folder != null && fileFolderService.getFileInfo(folder).isFolder()) {

				LOG.info("Folder " + folderName + " is already present");
				isPresent = true;
			} else {
				LOG.info("Folder::" + folderName + " is not present, Needs to be created");
				isPresent = false;
			}
		}
		return isPresent;
	}

	/**
	 * Resolves an XPath and returns the first match. It throws when the XPath matches nothing.
	 */
	private NodeRef getNodeByPath(String path) {
		NodeRef nodeRef = null;
		ResultSet rs = null;
		try {
			SearchService searchService = serviceRegistry.getSearchService();
			LOG.info("Path for XPATH Query:::: " + path);
			rs = searchService.query(
					StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, SearchService.LANGUAGE_XPATH, path);
			if (rs.length() == 0) {
				throw new AlfrescoRuntimeException("Didn't find Company Home");
			}
			if (rs.length() > 0) {
				nodeRef = rs.getNodeRef(0);
			}
		} 
		finally {
			// Closes the result set in the finally block, so it is released both after a match and
			// after the no-match exception.
			if (rs != null) {
				rs.close();
			}
		}

		return nodeRef;
	}
	/**
	 * Returns the nodes of type mikdoc:mik_doc under any site's documentLibrary that are due for
	 * archiving. On any exception it logs the error and returns whatever list it holds at that
	 * point, which may be the initial empty one.
	 */
	public List<NodeRef> getNodesEligibleForArchival() {
		ResultSet resultSet = null;
		List<NodeRef> nodeRefs = new ArrayList<NodeRef>();
		String searchQuery = "";

		try {
			
			 // A node is due if its endDate has passed and it has no archiveDate, or if its
			 // archiveDate has passed; NOW is evaluated by the search engine.
			 searchQuery = new StringBuilder("TYPE:\"").append("mikdoc:mik_doc").append("\" AND ").append("PATH:").append("\"")
						.append("/app:company_home/st:sites/*/cm:documentLibrary").append("//*\" AND ").append("((@mikdoc\\:endDate:[MIN TO NOW] AND ISNULL:mikdoc\\:archiveDate) OR @mikdoc\\:archiveDate:[MIN TO NOW])").toString();
			 
			 
			LOG.info("Archival Search Query before search:: " + searchQuery
					+ " , StoreRef: " + StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
			SearchService searchService = serviceRegistry.getSearchService();

			resultSet = searchService.query(
					StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, SearchService.LANGUAGE_FTS_ALFRESCO, searchQuery);
			if (resultSet != null) {
				LOG.info("Length of Search Result::" + resultSet.length());
				nodeRefs = resultSet.getNodeRefs();
				
			}

		} 
		catch(NullPointerException n){
			LOG.info	("NullPointerException in search query method ");
			LOG.info(n.getMessage());
		}
		catch (AlfrescoRuntimeException a) {
			
			LOG.info("AlfrescoRuntimeException in search query method ");
		

			LOG.info(a.getMessage());

	} 
		catch (Exception e) {

			LOG.info("Exception in search query method ");
			LOG.info(e.getMessage());
		}
		finally {
			if (resultSet != null) {
				resultSet.close();
			}
		}

		return nodeRefs;
	}

}
