/*
 * Holds the shared strings that the repository jobs and the report writer read: node names,
 * content-model property names, report output folders, report file-name prefixes, spreadsheet
 * column headings and the site short names. ReportLayout creates one set of sheets for each entry
 * in SITES and fills each header row from a heading array. The order of each heading array must
 * therefore match the cell positions ReportLayout writes; reordering a heading without moving the
 * matching cell shifts the labels over the wrong data.
 */
package com.jalradex.constants;

/**
 * @Description Constants are declared here
 * 
 */
public final class Constants {
	
	//Nodes
	public static final String ARCHIVE = "archive";
	public static final String DOCUMENT_LIBRARY = "documentLibrary";
	
	//Document Type
	public static final String MIKHUB_CONTENT_MODEL_URI = "http://mikhub.michaels.com/document";
	/**
	 * The name and date properties carry a namespace prefix, while the two archive properties
	 * below are bare local names.
	 */
	public static final String DOC_NAME_PROPERTY = "cm:name";
	public static final String DOC_START_DATE_PROPERTY = "mikdoc:startDate";
	public static final String DOC_END_DATE_PROPERTY = "mikdoc:endDate";
	public static final String DOC_ARCHIVE_DATE_PROPERTY = "archiveDate";
	public static final String DOC_IS_ARCHIVE_PROPERTY = "isArchived";

	
	//Report Path
	public static final String ARCHIVE_REPORT_PATH = "/u01/mikhub/future-archival/";
	public static final String ARCHIVED_DOCS_REPORT_PATH = "/u01/mikhub/archived-docs-report/";
	public static final String ARCHIVED_DOC_REPORT_PATH = "/u01/mikhub/archived-docs/";
	public static final String DOC_LIB_REPORT_PATH = "/u01/mikhub/doc-lib-report/";
	
	public static final String SITES_HOME_PATH = "/app:company_home/st:sites";
	/**
	 * Written in the fully qualified {namespace}localName form rather than the prefixed form used
	 * for the properties above.
	 */
	public static final String CONTENT_MODEL_FOLDER_URI = "{http://www.alfresco.org/model/content/1.0}folder";
	
	//report columns
	public static final String[] ARCHIVAL_REPORT_COLUMN_HEAD = { "Document Name", "Source Path",
			"Site Name", "Destination Path", "Start Date", "End Date",
			"Persona", "Persmission Groups", "Tags", "Document Path", "Archival Due Date", "Archival Due Days" };
	
	/**
	 * Fourteen headings; archivedDocsReport fills cells 0 to 13 in this order, taking Purge from
	 * DEFAULT_PURGE_FLAG and Days Archived from the archive date.
	 */
	public static final String[] ARCHIVED_REPORT_COLUMN_HEAD = { "Document Name", "Source Path",
			"Site Name", "Destination Path", "Start Date", "End Date",
			"Persona", "Persmission Groups", "Tags", "Document Path",
			"Document URL", "Purge", "Archive Date", "Days Archived" };
	
	public static final String[] DOC_LIB_REPORT_COLUMN_HEAD = { "Document Name", "Site Name", "Document Path", "Document URL"};
	
	/**
	 * Seven headings, matching the seven cells archivedDocReport writes into each row of its
	 * single sheet.
	 */
	public static final String[] ARCHIVED_DOC_EXCEL_HEAD = { "Document Name", "Site Name",
			"Start Date", "End Date", "Archive Date", "Persona", "Document Path"};
	
	//Email details
	public static final String EMAIL_TO = "support-team@company.example";
	public static final String EMAIL_FROM = "support-team@company.example";
	
	public static final String SITES_HOME = "/Company Home/Sites/";
	
	public static final String DEFAULT_PURGE_FLAG = "N";
	
	public static final String[] ARCHIVE_SKIP_FOLDERS = { "POG_Index",
		 "Store Maps", "Index_des_POG", "Plans de magasin" };
	
	//Report names
	public static final String ARCHIVAL_REPORT = "Future_Archival_Document_Details_";
	public static final String ARCHIVED_DOC_REPORT = "Just_Archived_Document_Details_";
	public static final String ARCHIVED_REPORT = "Archived_Documents_Report_";
	public static final String DOC_LIB_REPORT = "Document_Library_Report_";
	
	/**
	 * Report maps are looked up by these exact strings and each entry gets its own sheets, so a
	 * site key that is in a map but missing here never appears in any multi-site report.
	 */
	public static final String[] SITES = { "msr" , "qcs"};
	
	//Document URL
	public static final String DOC_URL_PATH = "https://docs-server.example:7070/share/page/alfresco-view-document?path=";
	
	// Configurable
	public static final String ENV = "DEV-";
	

}
