/*
 * Builds and emails a report of documents coming due for archival. execute reads key/value
 * settings from the database, then for each site in Constants.SITES runs a full-text search
 * through getNodesForFutureArchival. toStringMap turns each hit's properties into strings, and
 * execute derives a due date, site, relative path, encoded link and permission list into one
 * NodePropertiesDTO per node, grouped by site. The map goes to emailFutureArchiveRpt, which writes
 * a report file only when some site has hits but calls the mail utility either way. The static sdf
 * formatter is shared by the due-date step and the property conversion.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import org.alfresco.service.cmr.security.AccessPermission;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends an email alert about the content that is due for archival.
 * 1) Searches each site for content whose end date or archive date falls within the configured period
 * 2) Gathers the metadata for the selected content
 * 3) Sends the consolidated report to the configured mail addresses
 */
public class ArchiveEmailAlertJobExecuter
{

	private static final Logger LOG = LoggerFactory.getLogger(ArchiveEmailAlertJobExecuter.class);
	/**
	 * Shared by every call because it is static; toStringMap formats under a lock on it, while the
	 * due-date parse and format in execute use it directly.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
	/**
	 * Must be injected through the setter before execute runs, since every service lookup below
	 * goes through it.
	 */
	private ServiceRegistry serviceRegistry;

	public void setServiceRegistry(ServiceRegistry serviceRegistry) 
	{
		this.serviceRegistry = serviceRegistry;
	}

	public ServiceRegistry getServiceRegistry() 
	{
		return serviceRegistry;
	}
	
	/**
	 * Any exception not caught locally in the node loop jumps to the catch blocks at the end,
	 * which only log it, so one bad node stops the remaining sites and no email is sent.
	 */
	public void execute() 
	{
		LOG.info("Started the archive email alert job" + new Date());
		NodePropertiesDTO nodeProperties = null;
		NodeService nodeService = serviceRegistry.getNodeService();
		PermissionService permissionService = serviceRegistry.getPermissionService();
		// Maps a site name to its documents; only sites with at least one hit get an entry.
		Map <String, List<NodePropertiesDTO>> archivalNodesMap = new HashMap<>();
		String docName = "";
		String startDate = "";
		String endDate = "";
		String archiveDate = "";
		String archivalDueDate = "";
		String isArchived = "";
		String persona = "";
		String docURL = "";
		String siteName = "";
		String permissions = "";
		// Missing keys fall back to defaults below, but a non-numeric DAYS_FUTURE_ARCHIVAL makes
		// parseInt throw before the try block, so that exception leaves execute.
		Map<String, String> customProperties = DatabaseUtil.getCustomProperties();
		LOG.info("customProperties size" + customProperties.size());
		
		// Number of days to look ahead; with the default of 15 the search covers NOW to NOW+15DAY.
		int futureArchivePeriod = customProperties.get("DAYS_FUTURE_ARCHIVAL") != null ? 
									Integer.parseInt(customProperties.get("DAYS_FUTURE_ARCHIVAL")) : 15;
		
		// Prefix for each document link; the encoded path and name are appended to it.
		String docURLPath = customProperties.get("DOC_URL_PATH") != null ? customProperties.get("DOC_URL_PATH") : 
							"https://docs-host.example:7070/share/page/alfresco-view-document?path=";
						
		try
		{
			for(int j = 0; j < Constants.SITES.length; j++)
			{
				String site = Constants.SITES[j];
				List <NodePropertiesDTO> nodePropList = new ArrayList<>();
				// One search per site, so each list holds only that site's documents.
				List<NodeRef> nodesRefList = getNodesForFutureArchival(futureArchivePeriod, site);
				LOG.info("NodesRef List Size:: " + site + nodesRefList.size());
				for (NodeRef nodeRef : nodesRefList)
				{
					LOG.info("Get property started for NodeRef:: " + nodeRef.toString());
					// clear the values read for the previous node
					docName = ""; persona = ""; startDate = ""; endDate = "";
					archiveDate = ""; isArchived = ""; archivalDueDate = ""; permissions = "";
					nodeProperties = new NodePropertiesDTO();
					Map<QName, Serializable> propertyMap = nodeService.getProperties(nodeRef);
				
					// Keys are prefixed names such as cm:name, and each value is a pair of Java
					// class name and string form, with dates already in MM-dd-yyyy.
					Map<String, Pair<String, String>> properties = toStringMap(propertyMap);
					
					if(properties.get("cm:name") != null && properties.get("cm:name").getSecond() != null)
						docName = properties.get("cm:name").getSecond();
					LOG.info("Doc Name:: " + docName);
					
					if(properties.get("mikdoc:persona") != null && properties.get("mikdoc:persona").getSecond() != null)
						persona = properties.get("mikdoc:persona").getSecond();
					LOG.info("Persona:: " + persona);
					
					if(properties.get("mikdoc:startDate") != null && properties.get("mikdoc:startDate").getSecond() != null)
						startDate = properties.get("mikdoc:startDate").getSecond();
					LOG.info("Start Date:: " + startDate);
					
					if(properties.get("mikdoc:endDate") != null && properties.get("mikdoc:endDate").getSecond() != null)
						endDate = properties.get("mikdoc:endDate").getSecond();
					LOG.info("End Date:: " + endDate);
					
					if(properties.get("mikdoc:archiveDate") != null && properties.get("mikdoc:archiveDate").getSecond() != null)
						archiveDate = properties.get("mikdoc:archiveDate").getSecond();
					LOG.info("Archive Date:: " + archiveDate);
					
					if(properties.get("mikdoc:isArchived") != null && properties.get("mikdoc:isArchived").getSecond() != null)
						isArchived = properties.get("mikdoc:isArchived").getSecond();
					LOG.info("isArchived::" + isArchived);
					
					// When an archive date is present it is used as the due date unchanged.
					if (archiveDate != "" && archiveDate != null) 
					{
						archivalDueDate = archiveDate;
					} 
					else 
					{
						// without an archive date the document is due the day after its end date
						Calendar c = Calendar.getInstance(); 
						// If endDate is still empty, parse throws ParseException, which is logged
						// here and leaves archivalDueDate empty for this node.
						try
						{
							c.setTime(sdf.parse(endDate));
							// Calendar.add rolls over month and year ends, so the last day of a
							// month becomes the first day of the next.
							c.add(Calendar.DATE, 1);
							archivalDueDate = sdf.format(c.getTime());
						}
						catch(ParseException p)
						{
							LOG.info(":: ParseException Occured in Calendar ::");
							LOG.info(p.getMessage());
						}
						catch(NullPointerException n1)
						{
							LOG.info(":: NullPointerException Occured in Calendar ::");
							LOG.info(n1.getMessage());
						}
					}
				
					LOG.info("Archival Due Date:: " + archivalDueDate);
										
					Path path = nodeService.getPath(nodeRef);
					LOG.info("Path:: " + path);
					// The display path leads to the parent folder, which is why docName is
					// appended separately below; after removing Constants.SITES_HOME it begins
					// with the site name.
					String docPath = path.toDisplayPath(nodeService, permissionService);
					LOG.info("Display Path:: " + docPath);
					docPath = docPath.replace(Constants.SITES_HOME, "");
					// If no slash remains, indexOf gives -1 and substring throws, which ends the
					// whole run through the outer catch.
					siteName = docPath.substring(0, docPath.indexOf("/"));
					// Example: path site/documentLibrary/folder and name a.pdf give the prefix
					// followed by the encoding of /site/documentLibrary/folder/a.pdf, with each
					// slash sent as %2F.
					docURL = docURLPath + encodeURIComponent("/" +docPath+"/"+docName);

					Set<AccessPermission> permSet = permissionService.getAllSetPermissions(nodeRef);
					
					// Collecting names into a set collapses a permission granted to several
					// authorities into one entry.
					Set<String> permissionSet = new HashSet<String>();
					for( AccessPermission  accPerm : permSet )
					{
						permissionSet.add(accPerm.getPermission());	
					}
					LOG.info("Permissions Size::"+permissionSet.size());
					
					// Each name is followed by a comma and space, so the string ends with a
					// trailing separator that the log line trims off.
					for(String permission : permissionSet)
					{
						permissions += permission + ", ";	
					}
					LOG.info("Permissions::" + permissions.trim().substring(0, Math.max(permissions.length()-1, 0)));
					
					// strip the site name and the document library folder from the path
					docPath = docPath.substring(docPath.indexOf("/")+ 1, docPath.length());
					// Example: site/documentLibrary/folder/sub becomes folder/sub, while
					// site/documentLibrary becomes an empty string.
					if(docPath.contains("/"))
						docPath = docPath.substring(docPath.indexOf("/")+ 1, docPath.length());
					else
						docPath = "";
					
					nodeProperties.setDocName(docName);
					nodeProperties.setArchivalDueDate(archivalDueDate);
					nodeProperties.setDocPath(docPath);
					nodeProperties.setStartDate(startDate);
					nodeProperties.setEndDate(endDate);
					nodeProperties.setPersona(persona);
					nodeProperties.setDocURL(docURL);
					nodeProperties.setSiteName(siteName);
					
					nodePropList.add(nodeProperties);
				}
				// Empty lists are skipped so the report only covers sites with hits.
				if(nodePropList != null && nodePropList.size() > 0 )
				{
					archivalNodesMap.put(site, nodePropList);
				}
			}
			
			// Runs once after all sites, even when the map is empty.
			emailFutureArchiveRpt(archivalNodesMap, Constants.ARCHIVE_REPORT_PATH, customProperties);
				
			LOG.info("Archive email alert job completed" + new Date());
		}
		catch(NullPointerException n)
		{
			LOG.info(":::: ArchiveEmailAlertJobExecuter NullPointerException ::::");
			LOG.info(n.getMessage());
		}
		catch(ProviderNotFoundException p)
		{
			LOG.info(":::: ArchiveEmailAlertJobExecuter ProviderNotFoundException ::::");
			LOG.info(p.getMessage());
		}
		catch(AlfrescoRuntimeException a)
		{
			LOG.info(":::: ArchiveEmailAlertJobExecuter AlfrescoRuntimeException ::::");
			LOG.info(a.getMessage());
		}
		catch(Exception e)
		{
			LOG.info("Couldn't run Archive Email Alert Job:::: " + new Date());
			LOG.info(e.getMessage());
		}
	}

	/**
	 * With an empty map fileName stays empty and that empty name is still passed to the mail
	 * utility together with the environment name.
	 */
	private void emailFutureArchiveRpt(Map <String, List<NodePropertiesDTO>> archivalNodesMap, 
										String futureArchivalDocPath, Map<String, String> customProperties)
	{
		try
		{
		EmailUtil emailUtil = new EmailUtil();
		
		// EMAIL_TO is split on commas without trimming, so a space after a comma stays at the
		// start of the next address.
		List<String> emailIds = customProperties.get("EMAIL_TO") != null ? Arrays.asList(customProperties.get("EMAIL_TO").split(",")) :
								Arrays.asList("it-support@company.example".split(","));
		
		String fileName = "";
		LOG.info("Sending future archival doc report to the mail address: " + emailIds);
		
        if (archivalNodesMap!= null && archivalNodesMap.size() > 0) 
        {
        	// mkdir creates only the last directory level, so the parent of the report path must
        	// already exist; an existing directory is left as it is.
        	new File(futureArchivalDocPath).mkdir();
        	LOG.info("Calling futureArchivalDocsReport function");
        	// The base name is the report folder, the report name constant and the current
        	// date-time; ReportLayout returns the final file name, and that is what gets mailed.
        	fileName = futureArchivalDocPath + Constants.ARCHIVAL_REPORT + 
        							CommonUtil.getCurrentDateTime();
        	fileName = ReportLayout.futureArchivalDocsReport(archivalNodesMap, fileName);
			LOG.info("Full file Name::" + fileName);
        } 
        else 
        {
			LOG.info("No documents available for future archival");
        }
        
        // ENV_VARIABLE, when set, overrides Constants.ENV as the environment passed to the mail
        // utility.
        String environment = customProperties.get("ENV_VARIABLE") != null ? customProperties.get("ENV_VARIABLE") : Constants.ENV;
		emailUtil.emailNodesForFutureArchival(emailIds, fileName, environment);
		}
		catch(NullPointerException n)
		{
			LOG.info("NullPointerException:: " + new Date());
			LOG.info(n.getMessage());
		}
		catch(Exception e)
		{
			LOG.info("Error in mailing" + new Date());
			LOG.info(e.getMessage());
		}
	}

	/**
	 * Null values are skipped, so callers see a null property and a missing one the same way; on
	 * an exception the partly filled map is returned instead of failing.
	 */
	private Map<String, Pair<String, String>> toStringMap(Map<QName, Serializable> propertyMap) 
	{
		Map<String, Pair<String, String>> resultMap = new HashMap<>();
		NamespaceService namespaceService = serviceRegistry.getNamespaceService();

		try
		{
		
			for (QName propertyName : propertyMap.keySet()) 
			{
				Serializable propertyValue = propertyMap.get(propertyName);
		
				if (propertyValue != null) 
				{
					String propertyType = propertyValue.getClass().getName();
					String stringValue = propertyValue.toString();
					// The check compares the exact class name, so only plain java.util.Date values
					// are reformatted and subclasses such as java.sql.Timestamp keep their
					// toString form.
					if(propertyType.equals("java.util.Date")) 
					{
						// SimpleDateFormat keeps internal state while formatting, so the static
						// instance is locked for the call.
						synchronized (sdf) 
						{
							stringValue = sdf.format(propertyValue);
						}
					}
					resultMap.put(propertyName.toPrefixString(namespaceService), new Pair<String, String>(propertyType, stringValue));
				}
			}
		
			return resultMap;
			}
			catch(NullPointerException n)
			{
				LOG.info("NullPointerException in toStringMap::"+n.getMessage());
			}
			catch(Exception e)
			{
				LOG.info("Exception in toStringMap::"+e.getMessage());
			}
			
			return resultMap;
	}
	
	/**
	 * A new script engine is created on every call; if the JVM has no JavaScript engine,
	 * getEngineByName returns null and the put throws, which execute's outer catch logs.
	 */
	public String encodeURIComponent(String docURL) throws Exception
	{
		ScriptEngineManager factory = new ScriptEngineManager();
		ScriptEngine engine = factory.getEngineByName("JavaScript");
		// pass the value as a binding so it is never parsed as script code
		engine.put("docURL", docURL);
		return (String)engine.eval("encodeURIComponent(docURL)");
	}
	
	private List<NodeRef> getNodesForFutureArchival(int period, String site)
	{
		List<NodeRef> nodeRefList = new ArrayList<NodeRef>();
		ResultSet resultSet = null;
		String searchQuery = "";
		try
		{
			 searchQuery = "TYPE:\"mikdoc:mik_doc\" " + "AND PATH:\"/app:company_home/st:sites/cm:" 
						+ site + "/cm:documentLibrary//*\" AND " + "((@mikdoc\\:endDate:[NOW TO NOW+" 
						+ period + "DAY] AND ISNULL:mikdoc\\:archiveDate) " + "OR @mikdoc\\:archiveDate:" 
						+ "[NOW TO NOW+" + period + "DAY])"; 
			LOG.info("Email Alert Search Query before search:: " +  searchQuery + " , storeRef: " 
						+ StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
			
			SearchService searchService = serviceRegistry.getSearchService();
			
			resultSet = searchService.query(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, SearchService.LANGUAGE_FTS_ALFRESCO, searchQuery);
			if (resultSet != null) 
			{
				LOG.info("Length of Search Result::" + resultSet.length());
				// The node references are read before the finally block closes the result set.
				nodeRefList = resultSet.getNodeRefs();
			}
			// Every failure path returns the list built so far, usually empty, so a failed search
			// looks the same as a site with no hits.
			return nodeRefList;
		}
			catch(NullPointerException n)
		{
			LOG.info("NullPointerException in search query method ");
			LOG.info(n.getMessage());
			return nodeRefList;
		}
		catch(AlfrescoRuntimeException a)
		{
			LOG.info("AlfrescoRuntimeException in search query method ");
			LOG.info(a.getMessage());
			return nodeRefList;
		}
		catch(Exception e)
		{
			LOG.info("Exception in search query method ");
			LOG.info(e.getMessage());
			return nodeRefList;
		}
		finally
		{
			if (resultSet != null) 
			{
				resultSet.close();
			}
		}
						
	}

}
