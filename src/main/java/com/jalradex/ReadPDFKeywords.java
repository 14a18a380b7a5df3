package com.jalradex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.ContentReader;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.MimetypeService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Alfresco behaviour that, when a PDF content node is created or updated, downloads it into a file
 * named after the node id in the configured temp directory, adds its PDF keywords to the node as
 * tags through the repository's REST API, and deletes the file.
 */
public class ReadPDFKeywords {

	private static Logger logger = LoggerFactory.getLogger(ReadPDFKeywords.class);

	private PolicyComponent policyComponent;

	private ServiceRegistry serviceRegistry;

	private ContentService contentService;
	private MimetypeService mimetypeService;

	public String alfrescoHostName;
	public String alfrescoPort;
	public String apiUser;
	public String apiPwd;
	public String tempFilePath;

	public static final String NODEREF_ID = ReadPDFKeywords.class.getName() + ".nodeRefId";

	public void setContentService(ContentService contentService) {
		this.contentService = contentService;
	}

	public void setMimetypeService(MimetypeService mimetypeService) {
		this.mimetypeService = mimetypeService;
	}

	public void setServiceRegistry(ServiceRegistry serviceRegistry) {
		this.serviceRegistry = serviceRegistry;
	}

	public void setPolicyComponent(PolicyComponent policyComponent) {
		this.policyComponent = policyComponent;
	}

	public void setApiUser(String apiUser) {
		this.apiUser = apiUser;
	}

	public void setApiPwd(String apiPwd) {
		this.apiPwd = apiPwd;
	}

	public void setAlfrescoHostName(String alfrescoHostName) {
		this.alfrescoHostName = alfrescoHostName;
	}

	public void setAlfrescoPort(String alfrescoPort) {
		this.alfrescoPort = alfrescoPort;
	}

	public void setTempFilePath(String tempFilePath) {
		this.tempFilePath = tempFilePath;
	}

	/**
	 * TRANSACTION_COMMIT defers each handler to the end of the transaction. The method names must
	 * match the public methods below.
	 */
	public void registerEventHandlers() {

		policyComponent.bindClassBehaviour(NodeServicePolicies.OnCreateNodePolicy.QNAME,
				ContentModel.TYPE_CONTENT,
				new JavaBehaviour(this,
						"onAddDocument",
						Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

		policyComponent.bindClassBehaviour(NodeServicePolicies.OnUpdateNodePolicy.QNAME,
				ContentModel.TYPE_CONTENT,
				new JavaBehaviour(this,
						"onUpdateNode",
						Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
	}

	public void onAddDocument(ChildAssociationRef parentChildAssocRef) throws IOException {

		NodeRef docRef = parentChildAssocRef.getChildRef();

		// The handler runs at commit, so the node may already have been deleted.
		if (docRef == null || !serviceRegistry.getNodeService().exists(docRef)) {
			return;
		}

		ContentReader contentReader = contentService.getReader(docRef, ContentModel.PROP_CONTENT);
		// The MIME type is guessed from the content alone, because no file name is passed.
		String type = mimetypeService.guessMimetype(null, contentReader);

		if (type.equalsIgnoreCase("application/pdf")) {

			String nodeId = docRef.getId();

			logger.info("Uploaded new PDF document: " + docRef);

			// The configured directory is used as a raw prefix, so it needs a trailing separator:
			// "/tmp/kw/" + "abc" gives "/tmp/kw/abc.txt".
			String tempFile = tempFilePath + nodeId + ".txt";

			Path pathToFile = Paths.get(tempFile);

			// creates the directory if it does not exist
			Files.createDirectories(pathToFile.getParent());
			// Deleting first makes createFile succeed and leaves an empty file when one already
			// exists.
			Files.deleteIfExists(pathToFile);
			Files.createFile(pathToFile);
			tagFromKeywords(nodeId, tempFile);
		}
	}

	/**
	 * Logs in as apiUser, downloads the node's content into tempFile, posts its keywords as tags
	 * and deletes the file.
	 */
	private void tagFromKeywords(String nodeId, String tempFile) {
		AlfrescoAPI alfrescoAPI = new AlfrescoAPI();
		String server = "http://" + alfrescoHostName + ":" + alfrescoPort;
		String ticket = alfrescoAPI.login(server, apiUser, apiPwd);
		alfrescoAPI.getContent(ticket, nodeId, tempFile, server);
		alfrescoAPI.assignTags(ticket, nodeId, tempFile, server);
		alfrescoAPI.deleteFile(tempFile);
	}

	/**
	 * Does the same as onAddDocument when a content node's properties are updated.
	 */
	public void onUpdateNode(NodeRef docNodeRef) throws IOException {

		if (docNodeRef == null || !serviceRegistry.getNodeService().exists(docNodeRef)) {
			return;
		}

		ContentReader contentReader = contentService.getReader(docNodeRef, ContentModel.PROP_CONTENT);
		String type = mimetypeService.guessMimetype(null, contentReader);

		if (type.equalsIgnoreCase("application/pdf")) {

			String nodeId = docNodeRef.getId();

			logger.info("Uploaded PDF document: " + docNodeRef);

			String tempFile = tempFilePath + nodeId + ".txt";

			Path pathToFile = Paths.get(tempFile);

			// creates the directory if it does not exist
			Files.createDirectories(pathToFile.getParent());
			// Deleting first makes createFile succeed and leaves an empty file when one already
			// exists.
			Files.deleteIfExists(pathToFile);
			Files.createFile(pathToFile);
			tagFromKeywords(nodeId, tempFile);

		}
	}

}
