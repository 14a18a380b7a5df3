/*
 * Builds a per-site list of mikdoc:mik_doc documents in each site's document library, once for
 * those modified in the last day and once for all of them, and emails the result as a report.
 * execute loops over Constants.SITES and calls getModifiedNodes and getAllDocumentLibNodes for the
 * search results. For each node it reads cm:name through toStringMap and splits the display path
 * into a site name and a folder path. It then builds a link with encodeURIComponent. The two
 * site-keyed maps go to emailDocLibDocsRpt, which hands them to ReportLayout and EmailUtil. Errors
 * are logged and swallowed at each level, so a failure shortens the report rather than stopping
 * the job.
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

/**
 * @desc Builds a report of the Document Library documents of each site (modified in the last day and all) and emails it.
 *
 */

public class DocumentLibDocsReportJobExecuter{

	/**
	 * logger
	 */
	private final static Logger LOG = LoggerFactory.getLogger(DocumentLibDocsReportJobExecuter.class);

	/**
	 * services *
	 */
	private ServiceRegistry serviceRegistry;

	/**
	 * Setters and getters *
	 */
	public void setServiceRegistry(ServiceRegistry serviceRegistry) {
		// Must be set before execute runs, since every method reads its services from this
		// registry.
		this.serviceRegistry = serviceRegistry;
	}
	public ServiceRegistry getServiceRegistry() {
		return serviceRegistry;
	}

	/**
	 * Map<String, List<NodePropertiesDTO>>
	 *modifiedNodesMap => stores modifed nodes for each sites
	 *allNodesMap      => stores All nodes for each sites
	 */
	public void execute() {
		LOG.info(new StringBuilder("Started DocumentLibDocsReportJobExecuter Executer").append(new Date()).toString());
		
		// The DOC_URL_PATH, EMAIL_TO and ENV_VARIABLE keys are read from this map.
		Map<String, String> customProperties = DatabaseUtil.getCustomProperties();
		LOG.info(new StringBuilder("customProperties size").append(customProperties.size()).toString());
		
		// A DOC_URL_PATH value in the custom properties overrides the constant; it is the prefix
		// put in front of every encoded document link.
		String docURLPath= customProperties.get("DOC_URL_PATH") != null ? customProperties.get("DOC_URL_PATH") : Constants.DOC_URL_PATH;
		NodeService nodeService = this.serviceRegistry.getNodeService();
		PermissionService permissionService= this.serviceRegistry.getPermissionService();
		
		// Both maps are keyed by the site string from Constants.SITES and only hold sites that
		// produced at least one document.
		Map<String, List<NodePropertiesDTO>> modifiedNodesMap= new HashMap<String, List<NodePropertiesDTO>>();
		Map<String, List<NodePropertiesDTO>> allNodesMap		 = new HashMap<String, List<NodePropertiesDTO>>();

		String docName 	= "";
		String siteName = "";
		String docPath 	= "";
		String docURL		= "";

		try{
			// Each site of the Constants file is handled on its own. A failure in one site's search
			// or loop is logged and the next site still runs.
			for( int j=0; j<Constants.SITES.length; j++ )
			{
				String site = Constants.SITES[j];
				// New lists are made for each site, so one site's documents never end up under
				// another site's key.
				List<NodePropertiesDTO> modifiedNodePropList= new ArrayList<NodePropertiesDTO>();
				List<NodePropertiesDTO> allNodePropList 		= new ArrayList<NodePropertiesDTO>();
				
				try{
					// Get Modified Nodes List from search query
					List<NodeRef> modifiedNodesRefList= getModifiedNodes(site);
					LOG.info(new StringBuilder("modifiedNodesRefList Size::").append(modifiedNodesRefList.size()).toString());
					for(NodeRef nodeRef: modifiedNodesRefList)
					{
						LOG.info(new StringBuilder("Get property started for modified NodeRef:: ").append(nodeRef.toString()).toString());
						NodePropertiesDTO nodeProperties = new NodePropertiesDTO();
						
						// toStringMap turns the QName keys into prefixed strings, which is what
						// lets the lookup by "cm:name" below work.
						Map<QName, Serializable> propertyMap = nodeService.getProperties(nodeRef);
						Map<String, Pair<String, String>> properties= toStringMap(propertyMap);
						
						if( properties.get("cm:name") != null && properties.get("cm:name").getSecond() != null )
						{
							// The name is the second element of the pair, the property's toString
							// value; the first element is only its class name.
							docName = properties.get("cm:name").getSecond();
						}
						
						LOG.info(new StringBuilder("Doc Path:: ").append(docName).toString());

						//DocPath
						Path path = nodeService.getPath(nodeRef);
						LOG.info(new StringBuilder("Path:: ").append(path).toString());
						// The display path names the folders above the node, not the node itself,
						// which is why docName is appended separately when building the URL.
						docPath = path.toDisplayPath(nodeService, permissionService);
						LOG.info(new StringBuilder("Display Path:: ").append(docPath).toString());
						docPath = docPath.replace(Constants.SITES_HOME,"");
						// Example: if the path left after removing Constants.SITES_HOME is
						// "hr/documentLibrary/Policies/Forms", siteName becomes "hr". With no "/"
						// present, indexOf returns -1, substring throws, and the catch below ends
						// this site's list.
						siteName= docPath.substring(0, docPath.indexOf("/"));
						
						// The encoded part is the full "/site/folders/name", so for
						// "hr/documentLibrary/Policies" and "a b.pdf" it appends
						// "%2Fhr%2FdocumentLibrary%2FPolicies%2Fa%20b.pdf", because
						// encodeURIComponent also encodes slashes.
						docURL= new StringBuilder(docURLPath).append(encodeURIComponent(new StringBuilder("/").append(docPath).append("/").append(docName).toString())).toString();
						
						// The first cut drops the site segment and the second drops the next one,
						// so "hr/documentLibrary/Policies/Forms" ends as "Policies/Forms". A
						// document directly in "hr/documentLibrary" gets an empty path.
						docPath = docPath.substring(docPath.indexOf("/") +1, docPath.length());
						
						if (docPath.contains("/"))
						{
							docPath = docPath.substring(docPath.indexOf("/") +1, docPath.length());
						}
						else
						{
							docPath = "";
						}

						nodeProperties.setDocName(docName);
						nodeProperties.setDocPath(docPath);
						nodeProperties.setDocURL(docURL);
						nodeProperties.setSiteName(siteName);
						modifiedNodePropList.add(nodeProperties);
					}
				}
				catch(NullPointerException n)
				{
					// Any exception ends this site's modified loop early; entries already added
					// are still kept and reported.
					LOG.info(":::: NullPointerException while getting properties of modified nodes ::::");
					LOG.info(n.getMessage());
				}
				catch(ProviderNotFoundException p)
				{
					LOG.info(":::: ProviderNotFoundException while getting properties of modified nodes ::::");
					LOG.info(p.getMessage());
				}
				catch(AlfrescoRuntimeException a)
				{
					LOG.info(":::: AlfrescoRuntimeException while getting properties of modified nodes ::::");
					LOG.info(a.getMessage());
				}
				catch(Exception e)
				{
					LOG.info(":::: Exception while getting properties of modified nodes ::::");
					LOG.info(e.getMessage());
				}
				
				// Adding only if List has atleast 1 doc
				if (modifiedNodePropList != null && modifiedNodePropList.size() > 0 )
				{
					modifiedNodesMap.put(site, modifiedNodePropList);
				}




				// Runs in its own try, apart from the modified search, so a failure in one search
				// does not cost the other list; the per-node steps match the loop above.
				try{
					// Get All Nodes List from search query
					List<NodeRef> allNodesRefList= getAllDocumentLibNodes(site);
					LOG.info(new StringBuilder("allNodesRefList Size::").append(allNodesRefList.size()).toString());
					for(NodeRef nodeRef: allNodesRefList)
					{
						LOG.info(new StringBuilder("Get property started for NodeRef:: ").append(nodeRef.toString()).toString());
						NodePropertiesDTO nodeProperties = new NodePropertiesDTO();
						
						Map<QName, Serializable> propertyMap = nodeService.getProperties(nodeRef);
						Map<String, Pair<String, String>> properties= toStringMap(propertyMap);
						
						if( properties.get("cm:name") != null && properties.get("cm:name").getSecond() != null )
						{
							docName = properties.get("cm:name").getSecond();
						}
						
						LOG.info(new StringBuilder("Doc Path:: ").append(docName).toString());

						//DocPath
						Path path = nodeService.getPath(nodeRef);
						LOG.info(new StringBuilder("Path:: ").append(path).toString());
						docPath = path.toDisplayPath(nodeService, permissionService);
						LOG.info(new StringBuilder("Display Path:: ").append(docPath).toString());
						docPath = docPath.replace(Constants.SITES_HOME,"");
						siteName= docPath.substring(0, docPath.indexOf("/"));
						
						docURL= new StringBuilder(docURLPath).append(encodeURIComponent(new StringBuilder("/").append(docPath).append("/").append(docName).toString())).toString();
						
						docPath = docPath.substring(docPath.indexOf("/") +1, docPath.length());
						
						if (docPath.contains("/"))
						{
							docPath = docPath.substring(docPath.indexOf("/") +1, docPath.length());
						}
						else
						{
							docPath = "";
						}

						nodeProperties.setDocName(docName);
						nodeProperties.setDocPath(docPath);
						nodeProperties.setDocURL(docURL);
						nodeProperties.setSiteName(siteName);
						allNodePropList.add(nodeProperties);
					}
				}
				catch(NullPointerException n)
				{
					// Any exception ends this site's full loop early; entries already added remain
					// in allNodePropList.
					LOG.info(":::: NullPointerException while getting properties of all docLib nodes ::::");
					LOG.info(n.getMessage());
				}
				catch(ProviderNotFoundException p)
				{
					LOG.info(":::: ProviderNotFoundException while getting properties of all docLib nodes ::::");
					LOG.info(p.getMessage());
				}
				catch(AlfrescoRuntimeException a)
				{
					LOG.info(":::: AlfrescoRuntimeException while getting properties of all docLib nodes ::::");
					LOG.info(a.getMessage());
				}
				catch(Exception e)
				{
					LOG.info(":::: Exception while getting properties of all docLib nodes ::::");
					LOG.info(e.getMessage());
				}
				
				// Adding only if List has atleast 1 doc
				if (allNodePropList != null && allNodePropList.size() > 0 )
				{
					allNodesMap.put(site, allNodePropList);
				}
			}


			// Called once, after every site has been searched, with both maps however many sites
			// they hold.
			emailDocLibDocsRpt(modifiedNodesMap, allNodesMap, Constants.DOC_LIB_REPORT_PATH, customProperties);

			LOG.info(new StringBuilder("DocLib docs report job completed").append(new Date()).toString());
		}
		catch(Exception e)
		{
			// Catches failures that escape the per-site handling; the report is then not sent for
			// this run.
			LOG.info(new StringBuilder("Couldn't run Document Library Docs Report Job:::: ").append(new Date()).toString());
			LOG.info(e.getMessage());
		}
	}

	/**
	 * @desc Writes the Excel report (if there are documents) and emails it
	 * @param modifiedNodesMap  modified documents per site
	 * @param allNodesMap       all documents per site
	 * @param docLibReportPath  folder where the report file is written
	 * @param customProperties  configured recipients and environment
	 */
	private void emailDocLibDocsRpt(Map<String, List<NodePropertiesDTO>> modifiedNodesMap, Map<String, List<NodePropertiesDTO>> allNodesMap, String docLibReportPath, Map<String, String> customProperties)
	{
		
		try
		{
			EmailUtil emailUtil= new EmailUtil();

			// Recipients are split on commas with no trimming, so "a@x,b@y" gives two addresses
			// while "a@x, b@y" keeps a leading space on the second.
			List<String> emailIds =  customProperties.get("EMAIL_TO") != null ? Arrays.asList(customProperties.get("EMAIL_TO").split(",")) : Arrays.asList(Constants.EMAIL_TO.split(","));
			String fileName="";

			LOG.info(new StringBuilder("Sending future archival doc report to the mail address: ").append(emailIds).toString());
			
			// A report file is only written when at least one site has documents; otherwise
			// fileName stays empty and the email is still sent with that empty name.
			if(allNodesMap != null && allNodesMap.size() > 0  )
			{
				// mkdir creates only the last directory of the path, and its boolean result is
				// ignored, so a missing parent is not reported here.
				new File(docLibReportPath).mkdir();
				LOG.info("Calling futureArchivalDocsReport function");
				// The base name is the report folder, the DOC_LIB_REPORT constant and the current
				// date-time; the name returned by ReportLayout then replaces it and is what the
				// email receives.
				fileName= new StringBuilder(docLibReportPath).append(Constants.DOC_LIB_REPORT).append(CommonUtil.getCurrentDateTime()).toString();
				fileName= ReportLayout.docLibraryDocsReport(modifiedNodesMap, allNodesMap, fileName);
				LOG.info(new StringBuilder("Full file Name::").append(fileName).toString());
			}
			else
			{
				LOG.info("No documents available in document library");
			}

			// As with DOC_URL_PATH and EMAIL_TO, the stored property wins over the constant when
			// it is present.
			String environment= customProperties.get("ENV_VARIABLE") != null ? customProperties.get("ENV_VARIABLE") : Constants.ENV;
			// Send the report by email
			emailUtil.emailDocLibDocsDetailReport(emailIds, fileName, environment);
		}
		catch(NullPointerException n)
		{
			LOG.info(new StringBuilder("NullPointerException:: ").append( new Date()).toString());
			LOG.info(n.getMessage());
		}
		catch(Exception e)
		{
			LOG.info(new StringBuilder("Error in mailing").append(new Date()).toString());
			LOG.info(e.getMessage());
		}
	}

	/**
	 * @desc Converts node properties to prefixed names with (type, string value) pairs
	 * @param propertyMap node properties
	 * @return <Map<String, Pair<String, String>
	 * 
	 */
	private Map<String, Pair<String, String>> toStringMap(Map<QName, Serializable> propertyMap)
	{
		Map<String, Pair<String, String>> resultMap = new HashMap<String, Pair<String, String>>();
		// The namespace service is needed to turn each QName into its short prefixed form, for
		// example the cm namespace's name property becomes "cm:name".
		NamespaceService namespaceService = serviceRegistry.getNamespaceService();
		try
		{
			for (QName propertyName : propertyMap.keySet())
			{
				Serializable propertyValue = propertyMap.get(propertyName);
				// Null-valued properties are left out, so a missing key in the result means either
				// absent or null.
				if (propertyValue != null)
				{
					// The class name, for example java.lang.String or java.util.Date, records the
					// value's type, since the value itself is kept only as a string.
					String propertyType = propertyValue.getClass().getName();
					String stringValue = propertyValue.toString();
					resultMap.put(propertyName.toPrefixString(namespaceService), new Pair<String, String>(propertyType, stringValue));
				}
			}
		}
		catch(NullPointerException n)
		{
			// On an exception the map built so far is returned, so callers can receive a partial
			// property set.
			LOG.info(new StringBuilder("NullPointerException in toStringMap::").append(n.getMessage()).toString());
		}
		catch(Exception e)
		{
			LOG.info(new StringBuilder("Exception in toStringMap::").append(e.getMessage()).toString());
		}
		return resultMap;
	}

	/**
	 * @desc encodeURIComponent javascript converted in java
	 * @param docURL value to encode
	 * @return String result
	 */
	public String encodeURIComponent(String docURL) throws Exception
	{
         // The JavaScript engine supplies the browser-style encodeURIComponent, which differs from
         // URLEncoder, for example by writing a space as %20 instead of "+".
         ScriptEngineManager factory = new ScriptEngineManager();
         ScriptEngine engine = factory.getEngineByName("JavaScript");
         // When evaluation fails, the empty string is returned, so the built URL is just the
         // DOC_URL_PATH prefix.
         String encoded = "";
         try
         {
         	// Pass the value as a binding so it is never evaluated as script source
         	engine.put("docURL", docURL);
         	// The JavaScript function returns a string, so the cast holds when the engine
         	// evaluates the call.
         	encoded = (String) engine.eval("encodeURIComponent(docURL)");
         }
         catch(Exception e)
         {
         	LOG.info(new StringBuilder("Exception in encodeURIComponent::").append(e.getMessage()).toString());
         }
        return encoded;
   }

	/**
	 * @desc fetching documents which are modified in last 24 hrs
	 * @param Site Name
	 * @return <List<NodeRef>
	 * 
	 */
	private List<NodeRef> getModifiedNodes(String site)
	{
		ResultSet resultSet = null;
		List<NodeRef> nodeRefList = new ArrayList<NodeRef>();
		String searchQuery ="";
		try
		{
			searchQuery = new StringBuilder("TYPE:\"mikdoc:mik_doc\" AND PATH:\"/app:company_home/st:sites/cm:")
					.append(site)
					.append("/cm:documentLibrary//*\" AND cm:modified:[NOW-1DAY TO NOW]").toString();
			LOG.info(new StringBuilder("Email Alert Search Query before search:: ")
					.append(searchQuery).append(" , storeRef: ")
					.append(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE).toString());

			SearchService searchService = serviceRegistry.getSearchService();
			// This search uses the FTS language, while the all-documents search uses the Solr FTS
			// language.
			resultSet = searchService.query(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE,SearchService.LANGUAGE_FTS_ALFRESCO, searchQuery);
			if ( resultSet != null)
			{
				LOG.info(new StringBuilder("Length of Search Result::").append(resultSet.length()).toString());
				// Stays the empty list when the result set is null or the query throws, so execute
				// always gets a list it can loop over.
				nodeRefList= resultSet.getNodeRefs();
			}
		}
		catch(NullPointerException n)
		{
			LOG.info("NullPointerException in modified docLib nodes search search query method ");
			LOG.info(n.getMessage());
		}
		catch(AlfrescoRuntimeException a)
		{
			LOG.info("AlfrescoRuntimeException in modified docLib nodes search query method ");
			LOG.info(a.getMessage());
		}
		catch(Exception e)
		{
			LOG.info("Exception in modified docLib nodes search query method ");
			LOG.info(e.getMessage());
		}
		finally{
			// The result set is closed in every case, including after an exception, once the node
			// references have been taken from it.
			if( resultSet != null)
				resultSet.close();
		}

		return nodeRefList;
	}

	/**
	 * @desc fetching All documents which exist in document library
	 * @param Site Name
	 * @return <List<NodeRef>
	 * 
	 */
	private List<NodeRef> getAllDocumentLibNodes(String site)
	{
		ResultSet resultSet = null;
		List<NodeRef> nodeRefList = new ArrayList<NodeRef>();
		String searchQuery ="";
		try
		{
			// Same type and path clauses as the modified search but with no date range, so every
			// matching document under the site's document library is returned.
			searchQuery = new StringBuilder("TYPE:\"mikdoc:mik_doc\" AND PATH:\"/app:company_home/st:sites/cm:")
					.append(site)
					.append("/cm:documentLibrary//*\"").toString();
			LOG.info(new StringBuilder("Search Query before search:: ")
					.append(searchQuery).append(" , storeRef: ")
					.append(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE).toString());

			SearchService searchService = serviceRegistry.getSearchService();
			// Unlike getModifiedNodes, this query goes through the Solr FTS language constant.
			resultSet = searchService.query(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE,SearchService.LANGUAGE_SOLR_FTS_ALFRESCO, searchQuery);
			if ( resultSet != null)
			{
				LOG.info(new StringBuilder("Length of Search Result::").append(resultSet.length()).toString());
				nodeRefList= resultSet.getNodeRefs();
			}
		}
		catch(NullPointerException n)
		{
			LOG.info("NullPointerException in all docLib nodes search query method ");
			LOG.info(n.getMessage());
		}
		catch(AlfrescoRuntimeException a)
		{
			LOG.info("AlfrescoRuntimeException in all docLib nodes search query method ");
			LOG.info(a.getMessage());
		}
		catch(Exception e)
		{
			LOG.info("Exception in all docLib nodes search query method ");
			LOG.info(e.getMessage());
		}
		finally{
			if( resultSet != null)
				resultSet.close();
		}

		// An empty list here leads execute to leave the site out of allNodesMap.
		return nodeRefList;
	}
}
