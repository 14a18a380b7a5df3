/*
 * Shared setup for the host tests. Before each test it creates the reports folder, empties
 * custom_properties, starts the module's Spring context and creates one site for each entry of
 * Constants.SITES. After each test it closes the context. The helpers build folders and documents
 * through the Repository bean, run Quartz jobs by name, and seed custom_properties over JDBC with
 * the same db settings that the module reads. They also unpack the single mail caught by GreenMail
 * into rows of sheet cells. Subclasses can rely on the sites map being filled before their test
 * body runs.
 */
package com.jalradex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import com.jalradex.constants.Constants;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.quartz.Scheduler;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import standin.Host;
import standin.Repository;

/**
 * Starts the stand-in host with the module's context for each test, with GreenMail receiving on
 * port 25 (mailhost.example points here through -Djdk.net.hosts.file) and the custom properties in
 * PostgreSQL.
 */
abstract class HostTestBase {

	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup(25, "127.0.0.1", "smtp"));

	static final DateTimeFormatter MDY = DateTimeFormatter.ofPattern("MM-dd-yyyy");

	/**
	 * Built by startHost and closed by stopHost, so beans do not carry over from one test to the
	 * next.
	 */
	ClassPathXmlApplicationContext context;
	Repository repo;
	/**
	 * Maps a site name to the site node created in startHost; a test may replace an entry, as
	 * JobsTest does when it recreates msr.
	 */
	Map<String, NodeRef> sites = new HashMap<>();

	@BeforeEach
	void startHost() throws Exception {
		new File(Host.REPORTS).mkdirs();
		// Called with no pairs, this only deletes, so every test starts with an empty table; a
		// test must seed its keys after this and before it runs a job.
		customProperties();
		// The context must exist before the Repository lookup and the site creation below.
		context = new ClassPathXmlApplicationContext(Host.CONTEXT);
		repo = context.getBean(Repository.class);
		for (String site : Constants.SITES) {
			sites.put(site, repo.createSite(site));
		}
	}

	@AfterEach
	void stopHost() {
		context.close();
	}

	/** Replaces the rows of custom_properties with the given key, value pairs. */
	static void customProperties(String... keyValues) throws Exception {
		try (Connection c = connect()) {
			// Existing rows are deleted first, so keys from an earlier test do not linger.
			c.createStatement().executeUpdate("DELETE FROM custom_properties");
			PreparedStatement insert = c.prepareStatement("INSERT INTO custom_properties (property_key, property_value) VALUES (?, ?)");
			// Arguments are read in pairs, key then value; an odd count throws
			// ArrayIndexOutOfBoundsException when the last key is read.
			for (int i = 0; i < keyValues.length; i += 2) {
				insert.setString(1, keyValues[i]);
				insert.setString(2, keyValues[i + 1]);
				insert.executeUpdate();
			}
		}
	}

	/**
	 * Reads the same alfresco-global.properties resource as DatabaseUtil, so the tests write to
	 * the database the module reads. No driver is loaded here; the code relies on JDBC driver
	 * auto-registration.
	 */
	static Connection connect() throws Exception {
		Properties settings = new Properties();
		try (InputStream in = HostTestBase.class.getClassLoader().getResourceAsStream("alfresco-global.properties")) {
			settings.load(in);
		}
		return DriverManager.getConnection(settings.getProperty("db.url"), settings.getProperty("db.username"),
				settings.getProperty("db.password"));
	}

	void runJob(String name) throws Exception {
		// The job is found by name on the Quartz Scheduler bean of the current context.
		Host.runJob(context.getBean(Scheduler.class), name);
	}

	/** The node at a slash-separated path below the site, or null. */
	NodeRef at(String site, String path) {
		// Walks one path segment at a time from the site node. Once a segment is missing, the node
		// stays null to the end, so a missing middle folder returns null rather than throwing.
		NodeRef node = sites.get(site);
		for (String name : path.split("/")) {
			node = node == null ? null : repo.getChildByName(node, ContentModel.ASSOC_CONTAINS, name);
		}
		return node;
	}

	NodeRef folder(String site, String path) {
		NodeRef node = sites.get(site);
		for (String name : path.split("/")) {
			NodeRef child = repo.getChildByName(node, ContentModel.ASSOC_CONTAINS, name);
			// Works like at, but creates each missing segment as a cm:folder; for example,
			// folder(site, "archive/Old/Empty") builds Old and then Empty when neither exists.
			node = child != null ? child : repo.create(node, name, ContentModel.TYPE_FOLDER).getNodeRef();
		}
		return node;
	}

	/** A mikdoc:mik_doc in the site's folder, with prefixed property names and values. */
	NodeRef doc(String site, String folder, String name, String... props) {
		// The content is the file name's UTF-8 bytes, so every document has non-empty content.
		return node(site, folder, name, "mikdoc:mik_doc", name.getBytes(StandardCharsets.UTF_8), props);
	}

	NodeRef node(String site, String folder, String name, String type, byte[] content, String... props) {
		Map<QName, Serializable> properties = new HashMap<>();
		// Properties come in name/value pairs; names, like the type, are prefixed strings turned
		// into QNames by repo.resolve. Values are stored as the given strings, so dates from day()
		// reach the repository in ISO form.
		for (int i = 0; i < props.length; i += 2) {
			properties.put(repo.resolve(props[i]), props[i + 1]);
		}
		// The target folder is created on demand through folder.
		return repo.createNode(folder(site, folder), name, repo.resolve(type), properties, content);
	}

	static String day(int fromToday) {
		// Returns an ISO yyyy-MM-dd date, the form passed to document properties; for example,
		// day(-2) is two days before today.
		return LocalDate.now().plusDays(fromToday).toString();
	}

	static String mdy(int fromToday) {
		// Returns the same day in MM-dd-yyyy, the form the reports show, so tests compare report
		// cells with mdy of the offset they passed to day.
		return LocalDate.now().plusDays(fromToday).format(MDY);
	}

	/** The one mail sent; GreenMail keeps a copy of it for each recipient. */
	MimeMessage onlyMail() throws Exception {
		// Waits up to five seconds for at least one message. The returned flag is ignored, so when
		// no mail arrives the failure shows up at received[0] as an index error.
		greenMail.waitForIncomingEmail(5000, 1);
		MimeMessage[] received = greenMail.getReceivedMessages();
		for (MimeMessage copy : received) {
			// Copies of one mail share its Message-ID, so a second distinct ID means a second mail
			// was sent, while one mail to two recipients still passes.
			if (!copy.getMessageID().equals(received[0].getMessageID())) {
				throw new AssertionError(received.length + " mails received");
			}
		}
		return received[0];
	}

	/** The rows of each sheet of the mail's xlsx attachment, each cell as its text. */
	static Map<String, List<List<String>>> sheets(MimeMessage mail) throws Exception {
		// Assumes a multipart body. Each part with a file name is read as an xlsx workbook, and
		// parts without one, such as the text body, are skipped.
		Multipart parts = (Multipart) mail.getContent();
		Map<String, List<List<String>>> sheets = new LinkedHashMap<>();
		for (int p = 0; p < parts.getCount(); p++) {
			Part part = parts.getBodyPart(p);
			if (part.getFileName() != null) {
				try (XSSFWorkbook workbook = new XSSFWorkbook(part.getInputStream())) {
					for (Sheet sheet : workbook) {
						List<List<String>> rows = new ArrayList<>();
						for (Row row : sheet) {
							List<String> cells = new ArrayList<>();
							// getLastCellNum is one past the last cell, so a gap inside the row
							// becomes an empty string. Every cell is read as a string, which
							// throws on a numeric cell.
							for (int c = 0; c < row.getLastCellNum(); c++) {
								Cell cell = row.getCell(c);
								cells.add(cell == null ? "" : cell.getStringCellValue());
							}
							rows.add(cells);
						}
						// A LinkedHashMap keeps the sheets in workbook order, which tests compare
						// against expected lists; a sheet name repeated across attachments would
						// overwrite the earlier sheet.
						sheets.put(sheet.getSheetName(), rows);
					}
				}
			}
		}
		return sheets;
	}

	/** A PDF whose XMP metadata holds the keywords, or none when keywords is null. */
	static byte[] pdf(String keywords) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document document = new Document();
		PdfWriter writer = PdfWriter.getInstance(document, out);
		// With keywords, the XMP packet carries pdf:Keywords, which KeywordsAndWebScriptsTest
		// expects to come back as tags.
		if (keywords != null) {
			writer.setXmpMetadata(("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
					+ "<rdf:Description rdf:about=\"\" xmlns:pdf=\"http://ns.adobe.com/pdf/1.3/\"><pdf:Keywords>" + keywords
					+ "</pdf:Keywords></rdf:Description></rdf:RDF></x:xmpmeta>").getBytes(StandardCharsets.UTF_8));
		}
		document.open();
		// At least one element is added because closing a document with no pages throws in this
		// PDF library.
		document.add(new Paragraph("Hello"));
		document.close();
		return out.toByteArray();
	}
}
