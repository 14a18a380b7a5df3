/*
 * Reports the documents that are already stored in each configured site's archive folder and
 * emails that report. For each site, getArchivedNodes finds the documents in the archive folder.
 * execute turns each node's properties into a NodePropertiesDTO, using toStringMap to flatten
 * property values into strings. The DTO lists are grouped by site into one map, which
 * emailArchivedDocsRpt writes to a spreadsheet through ReportLayout and sends with EmailUtil.
 * Database custom properties can override the document URL prefix, the recipients and the
 * environment label. The registry must be injected before execute runs.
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
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.Path;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.ResultSet;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchivedDocsEmailReportJobExecuter {

	private final static Logger LOG = LoggerFactory
			.getLogger(ArchivedDocsEmailReportJobExecuter.class);

	private ServiceRegistry serviceRegistry;
	/**
	 * The formatter is static, so every instance shares it; for that reason toStringMap locks on
	 * it before formatting.
	 */
	private final static SimpleDateFormat sdf = new SimpleDateFormat(
			"MM-dd-yyyy");

	public void setServiceRegistry(ServiceRegistry serviceRegistry) {
		this.serviceRegistry = serviceRegistry;
	}

	public ServiceRegistry getServiceRegistry() {
		return this.serviceRegistry;

	}

	/**
	 * Sites are processed in the order of Constants.SITES. An exception anywhere inside the try
	 * stops the run, and then no email is sent.
	 */
	public void execute() {

		LOG.info("Inside ArchivedDocsEmailReportJob Executer" + new Date());
		NodeService nodeService = serviceRegistry.getNodeService();
		PermissionService permissionService = serviceRegistry
				.getPermissionService();
		Map<String, List<NodePropertiesDTO>> archivedNodesMap = new HashMap<String, List<NodePropertiesDTO>>();
		// These values live outside the node loop and are cleared for each node.
		String docName = "";
		String startDate = "";
		String endDate = "";
		String archiveDate = "";
		String isArchived = "";
		String persona = "";
		String docURL = "";
		String siteName = "";
		Map<String, String> customProperties = DatabaseUtil.getCustomProperties();
		LOG.info("customProperties size" + customProperties.size());
		// DOC_URL_PATH from the database, when present, replaces the built-in prefix that is put
		// in front of every document link.
		String docURLPath = (customProperties.get("DOC_URL_PATH")!=null? customProperties.get("DOC_URL_PATH"): Constants.DOC_URL_PATH);
		
		try {
			for (int j = 0; j < Constants.SITES.length; j++) {
				String site = Constants.SITES[j];
				List<NodePropertiesDTO> nodePropList = new ArrayList<NodePropertiesDTO>();
			
						// Returns an empty list when the search fails, so that site simply
						// contributes no rows.
						List<NodeRef> nodesRefList = getArchivedNodes(site);
						LOG.info("Number of nodes available in Archive folder:: "
								+ nodesRefList.size());
						for (NodeRef nodeRef : nodesRefList) {
							LOG.info("Get property started for NodeRef:: "
									+ nodeRef.toString());
							// clear the values read for the previous node
							docName = ""; persona = ""; startDate = ""; endDate = "";
							archiveDate = ""; isArchived = "";
							NodePropertiesDTO nodeProperties = new NodePropertiesDTO();
		
							Map<QName, Serializable> propertyMap = nodeService
									.getProperties(nodeRef);
							// propertiesMap is formed based on toStringMap method
							Map<String, Pair<String, String>> properties = toStringMap(propertyMap);
		
							// A property that is missing or was dropped by toStringMap for having
							// a null value leaves its field as the empty string.
							if (properties.get("cm:name") != null
									&& properties.get("cm:name").getSecond() != null) {
								docName = properties.get("cm:name").getSecond();
							}
							LOG.info("Doc Path:: " + docName);
							if (properties.get("mikdoc:persona") != null
									&& properties.get("mikdoc:persona").getSecond() != null) {
								persona = properties.get("mikdoc:persona")
										.getSecond();
							}
							LOG.info("Persona:: " + persona);
							if (properties.get("mikdoc:startDate") != null
									&& properties.get("mikdoc:startDate").getSecond() != null) {
								startDate = properties.get("mikdoc:startDate")
										.getSecond();
		
							}
							LOG.info("Start Date:: " + startDate);
							if (properties.get("mikdoc:endDate") != null
									&& properties.get("mikdoc:endDate").getSecond() != null) {
								endDate = properties.get("mikdoc:endDate").getSecond();
							}
							LOG.info("End Date:: " + endDate);
							if (properties.get("mikdoc:archiveDate") != null
									&& properties.get("mikdoc:archiveDate").getSecond() != null) {
								archiveDate = properties.get("mikdoc:archiveDate")
										.getSecond();
							}
							LOG.info("Archive Date:: " + archiveDate);
							if (properties.get("mikdoc:isArchived") != null
									&& properties.get("mikdoc:isArchived").getSecond() != null) {
								isArchived = properties.get("mikdoc:isArchived")
										.getSecond();
							}
							LOG.info("isArchived::" + isArchived);
		
							Path path = nodeService.getPath(nodeRef);
							LOG.info("Path:: " + path);
							String docPath = path.toDisplayPath(nodeService,permissionService);
							LOG.info("Display Path:: " + docPath);
							// siteName is the first segment that remains after SITES_HOME is
							// removed. If no "/" remains, indexOf returns -1 and substring throws,
							// and the catch-all ends the run.
							docPath = docPath.replace(Constants.SITES_HOME, "");
							siteName = docPath.substring(0, docPath.indexOf("/"));
							// The whole "/path/name" string is encoded as one component, so "/"
							// becomes "%2F"; for example "/hr/a b" becomes "%2Fhr%2Fa%20b" after
							// the prefix.
							docURL = docURLPath
										+ encodeURIComponent(new StringBuilder("/")
												.append(docPath).append("/")
												.append(docName).toString());
							
							// Drops the site and archive-folder segments:
							// "hr/archive/Policies/Old" becomes "Policies/Old", while "hr/archive"
							// becomes "".
							docPath = docPath.substring(docPath.indexOf("/") + 1,
									docPath.length());
							if (docPath.contains("/")) {
								docPath = docPath.substring(docPath.indexOf("/") + 1,
										docPath.length());
							} else {
								docPath = "";
							}
		
							nodeProperties.setDocName(docName);
							nodeProperties.setDocPath(docPath);
							nodeProperties.setStartDate(startDate);
							nodeProperties.setEndDate(endDate);
							nodeProperties.setArchiveDate(archiveDate);
							nodeProperties.setPersona(persona);
							nodeProperties.setDocURL(docURL);
							nodeProperties.setSiteName(siteName);
		
							nodePropList.add(nodeProperties);
						}
						// Sites with no archived documents get no key, so an empty map means
						// nothing was archived anywhere.
						if (nodePropList != null && nodePropList.size() > 0) {
							archivedNodesMap.put(site, nodePropList);
						}
					
			}

			// The email is sent even when the map is empty; in that case no report file is built
			// and the file name passed on stays "".
			emailArchivedDocsRpt(archivedNodesMap,Constants.ARCHIVED_DOCS_REPORT_PATH,customProperties);

			LOG.info("Archived docs email report job completed" + new Date());
		} catch (NullPointerException n) {
			LOG.info(":::: ArchivedDocsEmailReportJobExecuter NullPointerException ::::");
			LOG.info(n.getMessage());
		}
		catch(ProviderNotFoundException p){
			LOG.info(":::: ArchivedDocsEmailReportJobExecuter ProviderNotFoundException ::::");
			LOG.info(p.getMessage());
		}
		catch(AlfrescoRuntimeException a){
			LOG.info(":::: ArchivedDocsEmailReportJobExecuter AlfrescoRuntimeException ::::");
			LOG.info(a.getMessage());
		}
		
		catch (Exception e) {
			LOG.info("Couldn't run Archive Email Alert Job:::: " + new Date());
			LOG.info(e.getMessage());
		} 
	}

	private void emailArchivedDocsRpt(
			Map<String, List<NodePropertiesDTO>> archivedNodesMap, String archivedDocsReportPath,Map<String, String> customProperties) {

		try {
			EmailUtil emailUtil = new EmailUtil();
			// EMAIL_TO is split on commas without trimming, so spaces around an address remain
			// part of it. A built-in single address is used when EMAIL_TO is absent.
			List<String> emailIds = (customProperties.get("EMAIL_TO")!=null ? Arrays.asList(customProperties.get("EMAIL_TO").split(",")) : Arrays.asList("it-support@mail.example".split(",")));
			String fileName = "";
			LOG.info("Sending archived docs report to the mail address: "
					+ emailIds.toArray());

			if (archivedNodesMap != null && archivedNodesMap.size() > 0) {

				// mkdir creates only the last directory level and its result is not checked; a
				// failure shows up later when the report is written.
				new File(archivedDocsReportPath).mkdir();

				LOG.info("Calling ArchivedDocsReport function");
				// The base name is the report directory, ARCHIVED_REPORT and the current
				// date-time. ReportLayout returns the final name that is actually passed on to the
				// email.
				fileName = archivedDocsReportPath
						+ Constants.ARCHIVED_REPORT
						+ CommonUtil.getCurrentDateTime();
				
				fileName = ReportLayout.archivedDocsReport(archivedNodesMap, fileName);
				
				LOG.info("Full file Name::" + fileName);
			} else {
				LOG.info("No documents are archived currently");

			}
			
			// ENV_VARIABLE from the database overrides Constants.ENV as the environment label
			// passed to the email.
			String environment=(customProperties.get("ENV_VARIABLE")!=null? customProperties.get("ENV_VARIABLE"): Constants.ENV);
			emailUtil.emailArchivedDocsReport(emailIds, fileName, environment);

		} 
		catch(NullPointerException n){
			
			LOG.info("NullPointerException:: " + new Date());
			LOG.info(n.getMessage());
		}
		catch (Exception e) {
			LOG.info("Error in mailing" + new Date());
			LOG.info(e.getMessage());
		}
	}

	// toStringMap method is to get all the properties that are added for the
	// particular content
	private Map<String, Pair<String, String>> toStringMap(
			Map<QName, Serializable> propertyMap) {
		// Keys are prefixed QName strings such as "cm:name". Each value is a pair of the value's
		// class name and its string form. Properties whose value is null are left out, and an
		// exception midway returns the entries built so far.
		Map<String, Pair<String, String>> resultMap = new HashMap<String, Pair<String, String>>();
		NamespaceService namespaceService = serviceRegistry
				.getNamespaceService();
		try {
			for (QName propertyName : propertyMap.keySet()) {

				Serializable propertyValue = propertyMap.get(propertyName);
				if (propertyValue != null) {
					String propertyType = propertyValue.getClass().getName();
					String stringValue = propertyValue.toString();

					// Only values whose exact class is java.util.Date are formatted as
					// month-day-year with dashes. Any other type, including Date subclasses, keeps
					// its toString text.
					if (propertyType.equals("java.util.Date")) {
						// as SimpleDateFormat is not thread-safe
						synchronized (sdf) {
							stringValue = sdf.format(propertyValue);
						}
					}

					resultMap.put(propertyName.toPrefixString(namespaceService),
							new Pair<String, String>(propertyType, stringValue));
				}
			}

		}
		catch(NullPointerException n){
			LOG.info(new StringBuilder("NullPointerException in toStringMap::")
					.append(n.getMessage()).toString());
		}
		
		catch (Exception e) {

			LOG.info(new StringBuilder("Exception in toStringMap::")
					.append(e.getMessage()).toString());
		}
		return resultMap;

	}

	/**
	 * Builds a new JavaScript engine on every call and evaluates the standard encodeURIComponent
	 * function on the bound value.
	 */
	public String encodeURIComponent(String docURL) throws Exception {
		ScriptEngineManager factory = new ScriptEngineManager();
		ScriptEngine engine = factory.getEngineByName("JavaScript");
		// passed as a binding so the value is never parsed as script source
		engine.put("docURL", docURL);
		return (String) engine.eval("encodeURIComponent(docURL)");

	}

	private List<NodeRef> getArchivedNodes(String site) {
		ResultSet resultSet = null;
		List<NodeRef> nodeRefList = new ArrayList<NodeRef>();
		String searchQuery = "";

		try {
			
			// Matches mikdoc:mik_doc nodes at any depth below SITES_HOME_PATH/cm:site/cm:ARCHIVE.
			// The site and ARCHIVE names are appended without ISO9075 encoding.
			searchQuery = new StringBuilder(
					"TYPE:\"")
					.append("mikdoc:mik_doc").append("\" AND ").append("PATH:")
					.append("\"").append(Constants.SITES_HOME_PATH).append("/cm:")
					.append(site).append("/cm:").append(Constants.ARCHIVE)
					.append("//*\"").toString();

			LOG.info("Search Query before search:: " + searchQuery
					+ " , storeRef: "
					+ StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
			SearchService searchService = serviceRegistry.getSearchService();

			resultSet = searchService.query(
					StoreRef.STORE_REF_WORKSPACE_SPACESSTORE,
					SearchService.LANGUAGE_SOLR_FTS_ALFRESCO, searchQuery);
			if (resultSet != null) {
				LOG.info("Length of Search Result::" + resultSet.length());
				nodeRefList = resultSet.getNodeRefs();

			}

		} 
		catch(NullPointerException n){
			LOG.info	("NullPointerException in search query method ");
			LOG.info(n.getMessage());
		}
		catch(AlfrescoRuntimeException a){
			LOG.info	("AlfrescoRuntimeException in search query method ");
			LOG.info(a.getMessage());
		}
		catch (Exception e) {
			LOG.info("Exception in search query method ");
			LOG.info(e.getMessage());
		} finally {
			// Closing happens in finally, so the result set is released whether the search
			// succeeds or is caught; failures return the empty list created above.
			if (resultSet != null) {
				resultSet.close();
			}
		}

		return nodeRefList;
	}

}
