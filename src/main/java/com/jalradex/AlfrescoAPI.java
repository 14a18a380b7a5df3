/*
 * Talks to an Alfresco server over HTTP: it logs in for a ticket, downloads a node's content to a
 * local file, reads that file's PDF XMP keywords and posts them back as tags on the node. login
 * stores and returns the ticket, which the caller then passes to getContent and assignTags.
 * assignTags reads the file that getContent wrote at tempPath, so it must run after it, and
 * deleteFile removes the file afterwards. Failures in the request and parsing steps are caught and
 * then printed or logged; only saveFileFromUrlWithJavaIO declares its I/O exceptions.
 */
package com.jalradex;

import com.lowagie.text.pdf.PdfReader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Keeps no connection between calls, because each request method builds its own HttpClient.
 */
public class AlfrescoAPI {

	private static Logger logger = LoggerFactory.getLogger(AlfrescoAPI.class);

	/**
	 * Set only by login; the other methods take the ticket as a parameter instead of reading this
	 * field.
	 */
	String ticket;

	public String login(String server, String username, String password) {

		// Cleared first, so a failed login returns null rather than a ticket from an earlier call.
		ticket = null;

		HttpClient client = new HttpClient();

		String apiurl = server + "/alfresco/service/api/login";

		PostMethod post = new PostMethod(apiurl);

		try {

			JSONObject login = new JSONObject();
			login.put("username", username);
			login.put("password", password);

			post.setDoAuthentication(true);
			post.setRequestHeader("Content-Type", "application/json");
			post.setRequestEntity(new StringRequestEntity(login.toString(), "application/json", "UTF-8"));

			int status = client.executeMethod(post);

			// A non-200 status is only logged and the body is still parsed; if it has no
			// data.ticket, the exception is caught below and null is returned.
			if (status != 200) {
				logger.info("Login Method failed: " + post.getStatusLine());
			}

			String responseData = post.getResponseBodyAsString();

			JSONObject response = new JSONObject(responseData);

			ticket = response.getJSONObject("data").getString("ticket");

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Released after the try, so the connection is freed whether or not the login succeeded.
		post.releaseConnection();

		return ticket;
	}

	public void getContent(String ticket, String nodeRefId, String tempPath, String server) {

		HttpClient client = new HttpClient();

		String apiurl = server + "/alfresco/service/api/node/content;cm:content/workspace/SpacesStore/" + nodeRefId
				+ "?alf_ticket=" + ticket;

		// the ticket is left out of the logged URL
		logger.info("Alfresco document download API URL: " + apiurl.substring(0, apiurl.indexOf("?alf_ticket=")));

		GetMethod get = new GetMethod(apiurl);

		try {

			get.setDoAuthentication(true);
			get.setRequestHeader("Content-Type", "application/json");

			int status = client.executeMethod(get);

			logger.info("Alfresco document download status: " + status);

			// The 200 response serves only as a check; saveFileFromUrlWithJavaIO opens a second
			// connection to the same ticketed URL and streams that body into tempPath.
			if (status == 200) {
				saveFileFromUrlWithJavaIO(tempPath, apiurl);
			}
			if (status != 200) {
				logger.info("Get Content Method failed: " + get.getStatusLine());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		get.releaseConnection();
	}

	public void assignTags(String ticket, String nodeId, String tempPath, String server) {

		HttpClient client = new HttpClient();

		String apiurl = server + "/alfresco/api/-default-/public/alfresco/versions/1/nodes/" + nodeId + "/tags"
				+ "?alf_ticket=" + ticket;

		// the ticket is left out of the logged URL
		logger.info("Alfresco document tag API URL: " + apiurl.substring(0, apiurl.indexOf("?alf_ticket=")));

		PostMethod post = new PostMethod(apiurl);

		// An empty result (no metadata, no keywords or a read error) skips the block below, so no
		// tag request is sent.
		String keywordString = readPDF(tempPath);

		if (keywordString != null && keywordString.length() > 0) {

			try {

				post.setDoAuthentication(true);
				post.setRequestHeader("Content-Type", "application/json");
				post.setRequestEntity(new StringRequestEntity(keywordString, "application/json", "UTF-8"));

				int status = client.executeMethod(post);

				logger.info("Alfresco document update tags status: " + status);

				// Only 201 counts as success here, and any other status is logged.
				if (status != 201) {
					logger.info("Get Content Method failed: " + post.getStatusLine().toString());
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			post.releaseConnection();
		}
	}

	public static void saveFileFromUrlWithJavaIO(String fileName, String fileUrl)
			throws MalformedURLException, IOException {

		BufferedInputStream in = null;
		FileOutputStream fout = null;
		try {
			in = new BufferedInputStream(new URL(fileUrl).openStream());
			fout = new FileOutputStream(fileName);

			// Copies in 1024-byte chunks until read returns -1; only count bytes are written,
			// since the last chunk may be shorter.
			final byte data[] = new byte[1024];
			int count;
			while ((count = in.read(data, 0, 1024)) != -1) {
				fout.write(data, 0, count);
			}
		} finally {
			if (in != null) {
				in.close();
			}
			if (fout != null) {
				fout.close();
			}
		}
		logger.info("File downloaded to temporary location. ");
	}

	public void deleteFile(String outputFilePath) {

		try {
			File outputFile = new File(outputFilePath);

			// A missing file is skipped silently, with nothing deleted and nothing logged.
			if (outputFile.exists()) {

				if (outputFile.delete()) {
					logger.info(outputFile.getName() + " is deleted!");
				} else {
					logger.info("Delete operation is failed.");
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public String readPDF(String tempFilePath) {

		List<String> keywordsList = null;

		String keywordString = "";

		try {

			PdfReader reader = new PdfReader(tempFilePath);
			if (reader.getMetadata() == null) {
				logger.info("No PDF Metadata.");
			} else {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// the metadata comes from an uploaded file, so no DTDs or external entities
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder
						.parse(new InputSource(new StringReader(new String(reader.getMetadata()))));
				String keywords = "";
				// The text of every pdf:Keywords element is joined with no separator between
				// elements, and each ".pdf" occurrence is removed.
				for (int i = 0; i < doc.getElementsByTagName("pdf:Keywords").getLength(); i++) {

					keywords = keywords + doc.getElementsByTagName("pdf:Keywords").item(i).getTextContent()
							.replace(".pdf", "");

				}

				// Example: "alpha; beta;" splits into "alpha" and " beta" because split drops the
				// trailing empty piece. That builds [{"tag":"alpha"},{"tag":"beta"},], and the
				// ",]" replace makes it valid JSON. With no keywords, split yields one empty
				// string, nothing is added, and the "[]" replace returns "".
				String[] keywordArray = keywords.split(";");

				// False only for text made of semicolons alone, such as ";;", where split returns
				// an empty array and "" is returned.
				if (keywordArray.length > 0) {
					keywordString = keywordString + "[";

					for (int i = 0; i < keywordArray.length; i++) {
						// Skips empty pieces from ";;" in the middle, and quote escapes quotes and
						// backslashes so each tag stays a valid JSON string.
						if (keywordArray[i].length() > 0) {

							keywordString = keywordString + "{\"tag\":" + JSONObject.quote(keywordArray[i].trim()) + "},";
						}
					}

					keywordString = keywordString + "]";
					keywordString = keywordString.replace(",]", "]");
					keywordString = keywordString.replace("[]", "");

					logger.info("keywordString: " + keywordString + " final keywordString: " + keywordString);

					keywordsList = new ArrayList<String>(Arrays.asList(keywordArray));

					if (keywordsList.size() > 1) {
						logger.info("keywords: available");
					}
					return keywordString;

				}

			}

		} catch (IOException e) {
			// An unreadable PDF or malformed metadata is printed, and whatever keywordString held,
			// normally "", is returned.
			System.out.println(e.getMessage());
		} catch (Exception e) {
			System.out.println(e);
		}
		return keywordString;
	}

}
