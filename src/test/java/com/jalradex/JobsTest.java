/*
 * Runs each scheduled job of the module once against seeded sites and checks its effects: the
 * repository after the folder-creation and archival jobs, and the single mail's subject,
 * recipients and xlsx sheets for the report jobs. Documents get their dates as offsets from today,
 * and expected cells use mdy of the same offsets, so the tests hold whatever the run date. Subject
 * prefixes come from ENV_VARIABLE: DEV- when the key is unset and TEST- when a test seeds it.
 */
package com.jalradex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.alfresco.service.cmr.repository.NodeRef;
import org.junit.jupiter.api.Test;

class JobsTest extends HostTestBase {

	/**
	 * This prefix starts each document link in the reports; the repository path after it is
	 * URL-encoded, so slashes become %2F and spaces %20.
	 */
	static final String URL = "https://docs-server.example:7070/share/page/alfresco-view-document?path=";

	@Test
	void futureArchivalAlertMailsTheDocumentsDueInThePeriodOfEachSite() throws Exception {
		// EMAIL_TO is comma-separated and gives one TO recipient per entry; DAYS_FUTURE_ARCHIVAL
		// of 10 sets how many days ahead the alert looks.
		customProperties("EMAIL_TO", "ops@example.org,lead@example.org", "ENV_VARIABLE", "TEST-", "DAYS_FUTURE_ARCHIVAL", "10");
		doc("msr", "documentLibrary/Policies", "due.txt", "mikdoc:endDate", day(5), "mikdoc:startDate", day(-30),
				"mikdoc:persona", "Store Manager");
		// An end date 60 days out lies beyond the 10-day window, so later.txt appears in no sheet
		// and msr has only its header and due.txt.
		doc("msr", "documentLibrary", "later.txt", "mikdoc:endDate", day(60));
		// The archive date decides when arch.txt is due (day 3), even though its end date is 40
		// days out.
		doc("qcs", "documentLibrary", "arch.txt", "mikdoc:archiveDate", day(3), "mikdoc:endDate", day(40));

		runJob("archiveEmailAlertJob");

		MimeMessage mail = onlyMail();
		assertTrue(mail.getSubject().startsWith("TEST-MIKHUB Future Archival Documents Summary Report - "), mail.getSubject());
		assertEquals("[ops@example.org, lead@example.org]", Arrays.toString(mail.getRecipients(Message.RecipientType.TO)));
		Map<String, List<List<String>>> sheets = sheets(mail);
		// The report has one sheet per site, named site-Future Archival Documents, with msr first
		// and then qcs.
		assertEquals(List.of("msr-Future Archival Documents", "qcs-Future Archival Documents"), List.copyOf(sheets.keySet()));
		List<List<String>> msr = sheets.get("msr-Future Archival Documents");
		assertEquals(2, msr.size());
		// For an end date 5 days out, the due date is the next day, mdy(6), with a day count of 6;
		// arch.txt's archive date of day 3 gives mdy(3) and 3. Policies is the folder under
		// documentLibrary.
		assertEquals(List.of("due.txt", "", "msr", "", mdy(-30), mdy(5), "Store Manager", "", "", "Policies", mdy(6), "6"), msr.get(1));
		assertEquals(List.of("arch.txt", "", "qcs", "", "", mdy(40), "", "", "", "", mdy(3), "3"),
				sheets.get("qcs-Future Archival Documents").get(1));
	}

	@Test
	void futureArchivalAlertListsADocumentOfASiteWithNoPermissionsSet() throws Exception {
		repo.delete(sites.get("msr"));
		// Recreates msr as a bare st:site node beside qcs, made directly rather than through
		// createSite, so it has no permissions set; its documents must still be listed.
		sites.put("msr", repo.createNode(repo.getPrimaryParent(sites.get("qcs")).getParentRef(), "msr", repo.resolve("st:site"), null, null));
		doc("msr", "documentLibrary", "bare.txt", "mikdoc:endDate", day(2));
		doc("qcs", "documentLibrary", "q.txt", "mikdoc:endDate", day(4));

		runJob("archiveEmailAlertJob");

		Map<String, List<List<String>>> sheets = sheets(onlyMail());
		assertEquals("bare.txt", sheets.get("msr-Future Archival Documents").get(1).get(0));
		assertEquals("q.txt", sheets.get("qcs-Future Archival Documents").get(1).get(0));
	}

	@Test
	void folderCreationMirrorsTheLibraryFoldersOfExpiredDocumentsButSkipFolders() throws Exception {
		// ARCHIVE_SKIP_FOLDERS names library folders whose expired documents get no archive
		// counterpart.
		customProperties("ARCHIVE_SKIP_FOLDERS", "Store Maps");
		NodeRef old = doc("msr", "documentLibrary/Policies/2024", "old.txt", "mikdoc:endDate", day(-2));
		doc("msr", "documentLibrary/Store Maps", "map.txt", "mikdoc:endDate", day(-2));
		doc("msr", "documentLibrary/Future", "f.txt", "mikdoc:endDate", day(5));
		// qcs's only document sits at the library root, so only the archive folder itself is
		// expected for that site.
		doc("qcs", "documentLibrary", "q.txt", "mikdoc:archiveDate", day(-1));

		// This job mirrors into archive the library path of each document past its date, so f.txt,
		// which is not due yet, gets no folder.
		runJob("archiveFolderCreationJob");

		assertTrue(repo.getFileInfo(at("msr", "archive/Policies/2024")).isFolder());
		assertNull(at("msr", "archive/Store Maps"));
		assertNull(at("msr", "archive/Future"));
		assertNotNull(at("qcs", "archive"));
		// Folder creation moves nothing: old.txt stays in its library folder.
		assertEquals(at("msr", "documentLibrary/Policies/2024"), repo.getPrimaryParent(old).getParentRef());
	}

	@Test
	void archivalMovesFlagsRenamesClashesMailsAndDeletesEmptyArchiveFolders() throws Exception {
		doc("msr", "documentLibrary/Policies", "a.txt", "mikdoc:endDate", day(-1), "mikdoc:persona", "P");
		// An archived document already named a.txt makes the moved document come in as a_1.txt and
		// leaves the existing node in place.
		NodeRef clash = doc("msr", "archive/Policies", "a.txt", "mikdoc:endDate", day(-9));
		doc("msr", "documentLibrary", "b.txt", "mikdoc:endDate", day(3));
		doc("qcs", "documentLibrary", "q.txt", "mikdoc:archiveDate", day(-1));
		// An empty archive subfolder: the run removes Empty but keeps Old, the folder that held
		// it.
		folder("msr", "archive/Old/Empty");

		runJob("archiveScheduledJob");

		NodeRef moved = at("msr", "archive/Policies/a_1.txt");
		// Archiving sets isArchived and overwrites archiveDate with the run's date, which is
		// compared as a local date in the default zone.
		assertEquals(Boolean.TRUE, repo.getProperty(moved, repo.resolve("mikdoc:isArchived")));
		Date archived = (Date) repo.getProperty(moved, repo.resolve("mikdoc:archiveDate"));
		assertEquals(LocalDate.now(), LocalDate.ofInstant(archived.toInstant(), ZoneId.systemDefault()));
		assertEquals(clash, at("msr", "archive/Policies/a.txt"));
		assertNull(at("msr", "documentLibrary/Policies/a.txt"));
		assertNotNull(at("msr", "documentLibrary/b.txt"));
		assertNotNull(at("qcs", "archive/q.txt"));
		assertNull(at("msr", "archive/Old/Empty"));
		assertNotNull(at("msr", "archive/Old"));

		MimeMessage mail = onlyMail();
		assertTrue(mail.getSubject().startsWith("DEV-MIKHUB Just Archived Documents Summary Report - "), mail.getSubject());
		// The sheet lists q.txt before a_1.txt and shows the new name; both have today, mdy(0), as
		// the archive date, and empty cells stand for properties that were never set.
		assertEquals(List.of(List.of("Document Name", "Site Name", "Start Date", "End Date", "Archive Date", "Persona", "Document Path"),
				List.of("q.txt", "qcs", "", "", mdy(0), "", ""),
				List.of("a_1.txt", "msr", "", mdy(-1), mdy(0), "P", "Policies")), sheets(mail).get("Archived Documents"));
	}

	@Test
	void archivedDocumentsReportListsEachSitesArchiveWithDaysArchived() throws Exception {
		// An archive date 65 days back gives 65 in the last column, the same count that
		// CommonUtil.getDateDifferenceFromNow returns for mdy(-65).
		doc("msr", "archive/Policies", "x.txt", "mikdoc:archiveDate", day(-65), "mikdoc:endDate", day(-70),
				"mikdoc:persona", "Store Manager");
		doc("msr", "archive", "y.txt", "mikdoc:archiveDate", day(-2));

		runJob("archivedDocsEmailReportJob");

		MimeMessage mail = onlyMail();
		assertTrue(mail.getSubject().startsWith("DEV-MIKHUB Archived Documents Summary Report - "), mail.getSubject());
		Map<String, List<List<String>>> sheets = sheets(mail);
		assertEquals(List.of(
				List.of("x.txt", "", "msr", "", "", mdy(-70), "Store Manager", "", "", "Policies",
						URL + "%2Fmsr%2Farchive%2FPolicies%2Fx.txt", "N", mdy(-65), "65"),
				List.of("y.txt", "", "msr", "", "", "", "", "", "", "", URL + "%2Fmsr%2Farchive%2Fy.txt", "N", mdy(-2), "2")),
				sheets.get("msr-Archived Documents").subList(1, 3));
		assertEquals(1, sheets.get("qcs-Archived Documents").size());
	}

	@Test
	void documentLibraryReportHasRecentAndAllSheetsForEachSite() throws Exception {
		doc("msr", "documentLibrary/Policies", "new doc.txt");
		// Setting cm:modified five days back keeps old.txt out of the recent sheet, while new
		// doc.txt, just created, is in it.
		doc("msr", "documentLibrary", "old.txt", "cm:modified", day(-5));
		// The count is taken before and after the run to show that the streaming workbooks remove
		// their temporary sheet files.
		int sheetFiles = poiSheetFiles();

		runJob("documentLibDocsReportJob");

		assertEquals(sheetFiles, poiSheetFiles());

		MimeMessage mail = onlyMail();
		assertTrue(mail.getSubject().startsWith("DEV-MIKHUB Documents Summary Report - "), mail.getSubject());
		Map<String, List<List<String>>> sheets = sheets(mail);
		assertEquals(List.of("msr-Recently Modified Documents", "msr-All Documents", "qcs-Recently Modified Documents",
				"qcs-All Documents"), List.copyOf(sheets.keySet()));
		// The space in the name appears as %20 in the link.
		List<String> recent = List.of("new doc.txt", "msr", "Policies", URL + "%2Fmsr%2FdocumentLibrary%2FPolicies%2Fnew%20doc.txt");
		assertEquals(List.of(recent), sheets.get("msr-Recently Modified Documents").subList(1, 2));
		assertEquals(List.of(recent, List.of("old.txt", "msr", "", URL + "%2Fmsr%2FdocumentLibrary%2Fold.txt")),
				sheets.get("msr-All Documents").subList(1, 3));
		assertEquals(1, sheets.get("qcs-All Documents").size());
	}

	/** The streaming workbooks' temporary sheet files in POI's temporary folder. */
	static int poiSheetFiles() {
		// Temporary sheet files named poi-sxssf-sheet... live in the poifiles folder under
		// java.io.tmpdir; a missing folder lists as null, which counts as zero.
		String[] names = new File(System.getProperty("java.io.tmpdir"), "poifiles").list((dir, name) -> name.startsWith("poi-sxssf-sheet"));
		return names == null ? 0 : names.length;
	}

	@Test
	void alertWithNoDocumentsMailsItsTextWithoutAttachment() throws Exception {
		// With nothing due in the window, the mail is a single plain part that holds the message
		// text.
		doc("msr", "documentLibrary", "later.txt", "mikdoc:endDate", day(60));

		runJob("archiveEmailAlertJob");

		Multipart parts = (Multipart) onlyMail().getContent();
		assertEquals(1, parts.getCount());
		assertEquals("There are no documents to be archived in near future", parts.getBodyPart(0).getContent());
	}

	@Test
	void jobsRunOnTheirDefaultsWhenCustomPropertiesCantBeRead() throws Exception {
		customProperties("EMAIL_TO", "ops@example.org", "ENV_VARIABLE", "TEST-", "DAYS_FUTURE_ARCHIVAL", "10");
		doc("msr", "documentLibrary", "d.txt", "mikdoc:endDate", day(12));
		try (Connection c = connect()) {
			// Renaming the table makes the property query fail, so DatabaseUtil logs the error and
			// returns an empty map. The finally block restores the table for later tests even when
			// the job throws.
			c.createStatement().execute("ALTER TABLE custom_properties RENAME TO custom_properties_away");
			try {
				runJob("archiveEmailAlertJob");
			} finally {
				c.createStatement().execute("ALTER TABLE custom_properties_away RENAME TO custom_properties");
			}
		}

		MimeMessage mail = onlyMail();
		assertTrue(mail.getSubject().startsWith("DEV-MIKHUB Future Archival"), mail.getSubject());
		// The recipient and the DEV- prefix are the job's defaults rather than the seeded values,
		// and the default window still reaches d.txt, which is 12 days out.
		assertEquals("[it-support@company.example]", Arrays.toString(mail.getRecipients(Message.RecipientType.TO)));
		assertEquals("d.txt", sheets(mail).get("msr-Future Archival Documents").get(1).get(0));
	}
}
