/*
 * Holds one document's report values, filled through the setters and read back through the
 * getters; nothing here converts, checks or derives them, so a field that was never set reads as
 * null.
 */
package com.jalradex.dto;

/**
 * Report values of one document, each already a string as it appears in the report.
 */
public class NodePropertiesDTO {

	/**
	 * The fields are independent of one another, so setting one date never changes another.
	 */
	private String docName;
	private String siteName;
	private String docPath;
	private String docURL;
	private String startDate;
	private String endDate;
	private String archiveDate;
	private String archivalDueDate;
	private String persona;

	public String getDocName() {
		return docName;
	}

	public void setDocName(String docName) {
		this.docName = docName;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public String getDocPath() {
		return docPath;
	}

	public void setDocPath(String docPath) {
		this.docPath = docPath;
	}

	public String getDocURL() {
		return docURL;
	}

	public void setDocURL(String docURL) {
		this.docURL = docURL;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getArchiveDate() {
		return archiveDate;
	}

	public void setArchiveDate(String archiveDate) {
		this.archiveDate = archiveDate;
	}

	public String getArchivalDueDate() {
		return archivalDueDate;
	}

	public void setArchivalDueDate(String archivalDueDate) {
		this.archivalDueDate = archivalDueDate;
	}

	public String getPersona() {
		return persona;
	}

	public void setPersona(String persona) {
		this.persona = persona;
	}
}
