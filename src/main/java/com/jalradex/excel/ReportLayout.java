/*
 * Writes spreadsheet reports of document properties with Apache POI's streaming workbook. Each
 * public report method builds a workbook and adds sheets per site in Constants.SITES, or one sheet
 * for a flat list. It writes a header row at row 0 from a Constants heading array and one data row
 * per NodePropertiesDTO from row 1 down, then autosizes columns. Finally it writes fileName plus
 * .xlsx and disposes the temporary files. Every cell goes through the private createCell
 * overloads, which share one style object per sheet. Errors are logged, not thrown.
 */
package com.jalradex.excel;

import com.jalradex.constants.Constants;
import com.jalradex.dto.NodePropertiesDTO;
import com.jalradex.util.CommonUtil;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description Reports are generated with layout from this class
 * 
 */
public class ReportLayout {

	private static final Logger LOG = LoggerFactory.getLogger(ReportLayout.class);

	/**
	 * To create report for archival documents
	 * 
	 * @param archivalNodesMap
	 * @param fileName
	 * @return path of the generated excel file
	 */
	public static String futureArchivalDocsReport(Map<String, List<NodePropertiesDTO>> archivalNodesMap,
			String fileName) {
		SXSSFWorkbook workbook = null;

		// Stays empty if anything throws before the path is built, so an empty return means the
		// workbook was never written; a failure during the write itself still returns the path.
		String excelFilePath = "";
		LOG.info("Inside futureArchivalDocsReport:: Generating excel report");
		try {
			workbook = new SXSSFWorkbook();
			SXSSFSheet sheet1 = null;
			Row row = null;
			// Never changes: it only marks the header row, while data rows use j + 1 so the first
			// document lands on row 1 under the header.
			int rowNumber = 0;
			CellStyle cellStyle = null;
			CellStyle cellStyleHeaderValue = null;
			final String[] ARR_STRING_ARCHIVAL_REPORT_HEADER = Constants.ARCHIVAL_REPORT_COLUMN_HEAD;
			String site;

			for (int i = 0; i < Constants.SITES.length; i++) {
				site = Constants.SITES[i];
				sheet1 = createNewSheet(workbook, site + "-" + "Future Archival Documents");
				// The header row created at the same index below takes this row's place, so the
				// 45-point height does not survive and the header ends up 25 points high.
				row = createRow(workbook, sheet1, rowNumber, 45);
				int count;
				// Fresh style objects per sheet; cellStyle is shared by every data cell on the
				// sheet, so a font set on it through createCell would change all of them at once.
				cellStyle = workbook.createCellStyle();
				cellStyleHeaderValue = workbook.createCellStyle();

				count = 0;
				if (ARR_STRING_ARCHIVAL_REPORT_HEADER != null) {
					row = createRow(workbook, sheet1, rowNumber, 25);
					for (int j = 0; j < ARR_STRING_ARCHIVAL_REPORT_HEADER.length; j++) {
						createCell(workbook, row, count, ARR_STRING_ARCHIVAL_REPORT_HEADER[j],
								HSSFCellStyle.ALIGN_RIGHT, cellStyleHeaderValue);
						count++;
					}
				}
				// A site missing from the map, or mapped to null or an empty list, still gets a
				// sheet holding only its header row.
				if (archivalNodesMap.containsKey(site)) {
					List<NodePropertiesDTO> nodePropList = archivalNodesMap.get(site);
					if (nodePropList != null && nodePropList.size() > 0) {
						for (int j = 0; j < nodePropList.size(); j++) {
							// Columns 1, 3, 7 and 8 are written as empty strings, so Source Path,
							// Destination Path, Persmission Groups and Tags stay blank for every
							// document.
							row = createRow(workbook, sheet1, j + 1, 25);
							NodePropertiesDTO nodeProperties = nodePropList.get(j);

							createCell(workbook, row, 0, nodeProperties.getDocName(), HSSFCellStyle.ALIGN_CENTER,
									cellStyle);
							createCell(workbook, row, 1, "", HSSFCellStyle.ALIGN_CENTER, cellStyle);
							createCell(workbook, row, 2, nodeProperties.getSiteName(), HSSFCellStyle.ALIGN_CENTER,
									cellStyle);
							createCell(workbook, row, 3, "", HSSFCellStyle.ALIGN_CENTER, cellStyle);
							createCell(workbook, row, 4, nodeProperties.getStartDate(), HSSFCellStyle.ALIGN_CENTER,
									cellStyle);
							createCell(workbook, row, 5, nodeProperties.getEndDate(), HSSFCellStyle.ALIGN_CENTER,
									cellStyle);
							createCell(workbook, row, 6, nodeProperties.getPersona(), HSSFCellStyle.ALIGN_CENTER,
									cellStyle);
							createCell(workbook, row, 7, "", HSSFCellStyle.ALIGN_CENTER, cellStyle);
							createCell(workbook, row, 8, "", HSSFCellStyle.ALIGN_CENTER, cellStyle);
							createCell(workbook, row, 9, nodeProperties.getDocPath(), HSSFCellStyle.ALIGN_CENTER,
									cellStyle);
							createCell(workbook, row, 10, nodeProperties.getArchivalDueDate(),
									HSSFCellStyle.ALIGN_CENTER, cellStyle);
							// The Archival Due Days cell holds whatever
							// CommonUtil.getDateDifferenceToNow returns for the due date, placed
							// as text.
							createCell(workbook, row, 11,
									CommonUtil.getDateDifferenceToNow(nodeProperties.getArchivalDueDate()),
									HSSFCellStyle.ALIGN_CENTER, cellStyle);
						}
					}
				}
				// Autosizing runs after the sheet's rows are created and covers one column per
				// heading, twelve here.
				for (int k = 0; k < ARR_STRING_ARCHIVAL_REPORT_HEADER.length; k++) {
					sheet1.autoSizeColumn(k);
				}
			}
			// The extension is appended here, so fileName must be the full target path without an
			// extension; if its folder does not exist, FileOutputStream throws and the error is
			// only logged.
			excelFilePath = fileName + ".xlsx";
			LOG.info("Generated Excel file path : " + excelFilePath);
			try (FileOutputStream fileOutputStream = new FileOutputStream(excelFilePath)) {
				workbook.write(fileOutputStream);
			}
		} catch (Exception e) {
			// The exception is swallowed and only its message is kept, so the caller gets no stack
			// trace and must check the returned path or the file itself.
			LOG.info("Error while generating Report: " + e.getMessage());
		} finally {
			// the streaming workbook keeps its rows in temporary files until it is disposed
			if (workbook != null) {
				workbook.dispose();
			}
		}
		return excelFilePath;
	}

	/**
	 * To create report for archived documents
	 * 
	 * @param archivedNodesMap
	 * @param fileName
	 * @return path of the generated excel file
	 */
	public static String archivedDocsReport(Map<String, List<NodePropertiesDTO>> archivedNodesMap, String fileName) {
		SXSSFWorkbook workbook = null;

		String excelFilePath = "";
		LOG.info("Inside archivedDocsReport:: Generating excel report");
		try {
			workbook = new SXSSFWorkbook();
			SXSSFSheet sheet1 = null;
			Row row = null;
			int rowNumber = 0;
			CellStyle cellStyle = null;
			CellStyle cellStyleHeaderValue = null;
			final String[] ARR_STRING_ARCHIVED_REPORT_HEADER = Constants.ARCHIVED_REPORT_COLUMN_HEAD;
			String site;

			for (int i = 0; i < Constants.SITES.length; i++) {
				site = Constants.SITES[i];
				// Same per-site layout as futureArchivalDocsReport, but with the fourteen archived
				// headings and an extra four cells per row.
				sheet1 = createNewSheet(workbook, site + "-" + "Archived Documents");
				row = createRow(workbook, sheet1, rowNumber, 45);
				int count;
				cellStyle = workbook.createCellStyle();
				cellStyleHeaderValue = workbook.createCellStyle();

				count = 0;
				if (ARR_STRING_ARCHIVED_REPORT_HEADER != null) {
					row = createRow(workbook, sheet1, rowNumber, 25);
					for (int j = 0; j < ARR_STRING_ARCHIVED_REPORT_HEADER.length; j++) {
						createCell(workbook, row, count, ARR_STRING_ARCHIVED_REPORT_HEADER[j],
								HSSFCellStyle.ALIGN_RIGHT, cellStyleHeaderValue);
						count++;
					}
				}
				if (archivedNodesMap.containsKey(site)) {
					List<NodePropertiesDTO> nodePropList = archivedNodesMap.get(site);
					if (nodePropList != null && nodePropList.size() > 0) {
						for (int j = 0; j < nodePropList.size(); j++) {
							row = createRow(workbook, sheet1, j + 1, 25);
							NodePropertiesDTO nodeProperties = nodePropList.get(j);

							createCell(workbook, row, 0, nodeProperties.getDocName(), HSSFCellStyle.ALIGN_CENTER,
									cellStyle);
							createCell(workbook, row, 1, "", HSSFCellStyle.ALIGN_CENTER, cellStyle);
							createCell(workbook, row, 2, nodeProperties.getSiteName(), HSSFCellStyle.ALIGN_CENTER,
									cellStyle);
							createCell(workbook, row, 3, "", HSSFCellStyle.ALIGN_CENTER, cellStyle);
							createCell(workbook, row, 4, nodeProperties.getStartDate(), HSSFCellStyle.ALIGN_CENTER,
									cellStyle);
							createCell(workbook, row, 5, nodeProperties.getEndDate(), HSSFCellStyle.ALIGN_CENTER,
									cellStyle);
							createCell(workbook, row, 6, nodeProperties.getPersona(), HSSFCellStyle.ALIGN_CENTER,
									cellStyle);
							createCell(workbook, row, 7, "", HSSFCellStyle.ALIGN_CENTER, cellStyle);
							createCell(workbook, row, 8, "", HSSFCellStyle.ALIGN_CENTER, cellStyle);
							createCell(workbook, row, 9, nodeProperties.getDocPath(), HSSFCellStyle.ALIGN_CENTER,
									cellStyle);
							// Columns 10 to 13 add the document URL, the fixed purge flag, the
							// archive date and CommonUtil.getDateDifferenceFromNow of that date.
							createCell(workbook, row, 10, nodeProperties.getDocURL(), HSSFCellStyle.ALIGN_CENTER,
									cellStyle);
							createCell(workbook, row, 11, Constants.DEFAULT_PURGE_FLAG, HSSFCellStyle.ALIGN_CENTER,
									cellStyle);
							createCell(workbook, row, 12, nodeProperties.getArchiveDate(), HSSFCellStyle.ALIGN_CENTER,
									cellStyle);
							createCell(workbook, row, 13,
									CommonUtil.getDateDifferenceFromNow(nodeProperties.getArchiveDate()),
									HSSFCellStyle.ALIGN_CENTER, cellStyle);

						}
					}
				}
				// Autosizes columns 0 to 11 only, so the Archive Date and Days Archived columns
				// keep the default width.
				for (int k = 0; k < 12; k++) {
					sheet1.autoSizeColumn(k);
				}

			}

			excelFilePath = fileName + ".xlsx";
			LOG.info("Generated Excel file path : " + excelFilePath);
			try (FileOutputStream fileOutputStream = new FileOutputStream(excelFilePath)) {
				workbook.write(fileOutputStream);
			}
		} catch (Exception e) {
			LOG.info("Error while generating Report: " + e.getMessage());
		} finally {
			// the streaming workbook keeps its rows in temporary files until it is disposed
			if (workbook != null) {
				workbook.dispose();
			}
		}
		return excelFilePath;
	}

	/**
	 * To create report for recently modified and all library documents
	 * 
	 * @param modifiedNodesMap
	 * @param allNodesMap
	 * @param fileName
	 * @return path of the generated excel file
	 */
	public static String docLibraryDocsReport(Map<String, List<NodePropertiesDTO>> modifiedNodesMap,
			Map<String, List<NodePropertiesDTO>> allNodesMap, String fileName) {
		SXSSFWorkbook workbook = null;

		String excelFilePath = "";
		LOG.info("Inside docLibraryDocsReport:: Generating excel report");
		try {
			workbook = new SXSSFWorkbook();
			SXSSFSheet sheet1 = null;
			SXSSFSheet sheet2 = null;
			int rowNumber = 0;
			CellStyle cellStyle = null;
			CellStyle cellStyleHeaderValue = null;
			final String[] ARR_STRING_DOC_LIB_REPORT_HEADER = Constants.DOC_LIB_REPORT_COLUMN_HEAD;
			List<NodePropertiesDTO> allNodePropList = new ArrayList<NodePropertiesDTO>();
			List<NodePropertiesDTO> modifiedNodePropList = new ArrayList<NodePropertiesDTO>();
			String site;

			Row row1 = null;
			Row row2 = null;

			for (int i = 0; i < Constants.SITES.length; i++) {
				site = Constants.SITES[i];
				// Reset each pass so that a site without an entry in modifiedNodesMap does not
				// reuse the previous site's modified documents.
				allNodePropList = new ArrayList<NodePropertiesDTO>();
				modifiedNodePropList = new ArrayList<NodePropertiesDTO>();

				// Two sheets per site are added in this order, so for two sites the workbook holds
				// recently modified then all documents for the first site, followed by the same
				// pair for the second.
				sheet1 = createNewSheet(workbook, site + "-" + "Recently Modified Documents");
				sheet2 = createNewSheet(workbook, site + "-" + "All Documents");
				int count;
				int count2;
				cellStyle = workbook.createCellStyle();
				cellStyleHeaderValue = workbook.createCellStyle();

				row1 = createRow(workbook, sheet1, rowNumber, 45);
				if (ARR_STRING_DOC_LIB_REPORT_HEADER != null) {
					row1 = createRow(workbook, sheet1, rowNumber, 25);
					count = 0;
					for (int j = 0; j < ARR_STRING_DOC_LIB_REPORT_HEADER.length; j++) {
						createCell(workbook, row1, count, ARR_STRING_DOC_LIB_REPORT_HEADER[j], HSSFCellStyle.ALIGN_RIGHT,
								cellStyleHeaderValue);
						count++;
					}
				}

				row2 = createRow(workbook, sheet2, rowNumber, 45);
				if (ARR_STRING_DOC_LIB_REPORT_HEADER != null) {
					row2 = createRow(workbook, sheet2, rowNumber, 25);
					count2 = 0;
					for (int j = 0; j < ARR_STRING_DOC_LIB_REPORT_HEADER.length; j++) {
						createCell(workbook, row2, count2, ARR_STRING_DOC_LIB_REPORT_HEADER[j], HSSFCellStyle.ALIGN_RIGHT,
								cellStyleHeaderValue);
						count2++;
					}
				}

				// Both sheets are filled only when allNodesMap has the site; a site present only
				// in modifiedNodesMap gets header-only sheets even if it has modified documents.
				if (allNodesMap.containsKey(site)) {
					allNodePropList = allNodesMap.get(site);
					if (modifiedNodesMap.containsKey(site)) {
						modifiedNodePropList = modifiedNodesMap.get(site);
					}

					// A null value stored in modifiedNodesMap for the site is caught here and
					// leaves the modified sheet with just its header.
					if (modifiedNodePropList != null && modifiedNodePropList.size() > 0) {
						for (int j = 0; j < modifiedNodePropList.size(); j++) {
							row1 = createRow(workbook, sheet1, j + 1, 25);
							NodePropertiesDTO nodeProperties = modifiedNodePropList.get(j);

							createCell(workbook, row1, 0, nodeProperties.getDocName(), HSSFCellStyle.ALIGN_CENTER,
									cellStyle);
							createCell(workbook, row1, 1, nodeProperties.getSiteName(), HSSFCellStyle.ALIGN_CENTER,
									cellStyle);
							createCell(workbook, row1, 2, nodeProperties.getDocPath(), HSSFCellStyle.ALIGN_CENTER,
									cellStyle);
							createCell(workbook, row1, 3, nodeProperties.getDocURL(), HSSFCellStyle.ALIGN_CENTER,
									cellStyle);
						}
					}

					if (allNodePropList != null && allNodePropList.size() > 0) {
						for (int j = 0; j < allNodePropList.size(); j++) {
							row2 = createRow(workbook, sheet2, j + 1, 25);
							NodePropertiesDTO nodeProperties = allNodePropList.get(j);

							createCell(workbook, row2, 0, nodeProperties.getDocName(), HSSFCellStyle.ALIGN_CENTER,
									cellStyle);
							createCell(workbook, row2, 1, nodeProperties.getSiteName(), HSSFCellStyle.ALIGN_CENTER,
									cellStyle);
							createCell(workbook, row2, 2, nodeProperties.getDocPath(), HSSFCellStyle.ALIGN_CENTER,
									cellStyle);
							createCell(workbook, row2, 3, nodeProperties.getDocURL(), HSSFCellStyle.ALIGN_CENTER,
									cellStyle);
						}
					}
				}
				// The same four heading positions are autosized on both of the site's sheets.
				for (int k = 0; k < ARR_STRING_DOC_LIB_REPORT_HEADER.length; k++) {
					sheet1.autoSizeColumn(k);
					sheet2.autoSizeColumn(k);
				}
			}

			excelFilePath = fileName + ".xlsx";
			LOG.info("Generated Excel file path : " + excelFilePath);
			try (FileOutputStream fileOutputStream = new FileOutputStream(excelFilePath)) {
				workbook.write(fileOutputStream);
			}
		} catch (Exception e) {
			LOG.info("Error while generating Doc Lib Docs Report: " + e.getMessage());
		} finally {
			// the streaming workbook keeps its rows in temporary files until it is disposed
			if (workbook != null) {
				workbook.dispose();
			}
		}
		return excelFilePath;
	}

	/**
	 * To create report for archived documents in a single sheet
	 * 
	 * @param archivedNodesProp
	 * @param fileName
	 * @return path of the generated excel file
	 */
	public static String archivedDocReport(List<NodePropertiesDTO> archivedNodesProp, String fileName) {
		SXSSFWorkbook workbook = null;

		String excelFilePath = "";
		LOG.info("Inside archivedDocReport:: Generating excel report");
		try {
			workbook = new SXSSFWorkbook();
			SXSSFSheet sheet1 = null;
			Row row = null;
			int rowNumber = 0;
			CellStyle cellStyle = null;
			CellStyle cellStyleHeaderValue = null;
			final String[] ARR_STRING_ARCHIVED_DOC_HEADER = Constants.ARCHIVED_DOC_EXCEL_HEAD;

			// One sheet with no per-site split: every DTO in the list goes on it whatever its
			// site, and column 1 shows which site each row came from.
			sheet1 = createNewSheet(workbook, "Archived Documents");
			row = createRow(workbook, sheet1, rowNumber, 45);
			int count;
			cellStyle = workbook.createCellStyle();
			cellStyleHeaderValue = workbook.createCellStyle();

			count = 0;
			if (ARR_STRING_ARCHIVED_DOC_HEADER != null) {
				row = createRow(workbook, sheet1, rowNumber, 25);
				for (int j = 0; j < ARR_STRING_ARCHIVED_DOC_HEADER.length; j++) {
					createCell(workbook, row, count, ARR_STRING_ARCHIVED_DOC_HEADER[j], HSSFCellStyle.ALIGN_RIGHT,
							cellStyleHeaderValue);
					count++;
				}
			}
			// A null or empty list still yields a workbook containing only the header row.
			if (archivedNodesProp != null && archivedNodesProp.size() > 0) {

				for (int j = 0; j < archivedNodesProp.size(); j++) {
					row = createRow(workbook, sheet1, j + 1, 25);
					NodePropertiesDTO nodeProperties = archivedNodesProp.get(j);

					createCell(workbook, row, 0, nodeProperties.getDocName(), HSSFCellStyle.ALIGN_CENTER, cellStyle);
					createCell(workbook, row, 1, nodeProperties.getSiteName(), HSSFCellStyle.ALIGN_CENTER, cellStyle);
					createCell(workbook, row, 2, nodeProperties.getStartDate(), HSSFCellStyle.ALIGN_CENTER, cellStyle);
					createCell(workbook, row, 3, nodeProperties.getEndDate(), HSSFCellStyle.ALIGN_CENTER, cellStyle);
					createCell(workbook, row, 4, nodeProperties.getArchiveDate(), HSSFCellStyle.ALIGN_CENTER,
							cellStyle);
					createCell(workbook, row, 5, nodeProperties.getPersona(), HSSFCellStyle.ALIGN_CENTER, cellStyle);
					createCell(workbook, row, 6, nodeProperties.getDocPath(), HSSFCellStyle.ALIGN_CENTER, cellStyle);

				}
			}
			// Autosizes positions 0 to 11, although rows here carry cells only at positions 0 to
			// 6.
			for (int k = 0; k < 12; k++) {
				sheet1.autoSizeColumn(k);
			}

			excelFilePath = fileName + ".xlsx";
			LOG.info("Generated Excel file path : " + excelFilePath);
			try (FileOutputStream fileOutputStream = new FileOutputStream(excelFilePath)) {
				workbook.write(fileOutputStream);
			}
		} catch (Exception e) {
			LOG.info("Error while generating Report: " + e.getMessage());
		} finally {
			// the streaming workbook keeps its rows in temporary files until it is disposed
			if (workbook != null) {
				workbook.dispose();
			}
		}
		return excelFilePath;
	}

	/**
	 * Creating excel cells
	 * 
	 * @param wb
	 * @param r1
	 * @param indexpos
	 * @param cellValue
	 * @param align
	 * @param cellStyle
	 */
	private static void createCell(final SXSSFWorkbook wb, final Row r1, final int indexpos, final String cellValue,
			final int align, CellStyle cellStyle) {
		// Delegates with a string cell type and no font, so the style passed in is applied to the
		// cell unchanged.
		createCell(wb, r1, indexpos, cellValue, HSSFCell.CELL_TYPE_STRING, null, align, cellStyle);
	}

	/**
	 * Creating an excel cell with the given value, font and style
	 * 
	 * @param wb
	 * @param row
	 * @param position
	 * @param cellValue
	 * @param cellType
	 * @param font
	 * @param align
	 * @param cellStyle
	 * @return the created cell
	 */
	private static Cell createCell(final SXSSFWorkbook wb, final Row row, final int position, final String cellValue,
			final int cellType, final Font font, final int align, CellStyle cellStyle) {
		final Cell cell = row.createCell(position);

		// Compares by reference, so only an empty string identical to the literal takes the else
		// branch; null also goes there and is handed to setCellValue as is.
		if (cellValue != null && cellValue != "") {
			// Numeric-looking text such as 42 or 3.5 is first marked blank and then set as a
			// string, so it is still stored as text, not as a number.
			if (!isInteger(cellValue)) {
				cell.setCellValue(cellValue);
			} else {
				cell.setCellType(HSSFCell.CELL_TYPE_BLANK);
				cell.setCellValue(cellValue);
			}
		} else {
			cell.setCellValue(cellValue);
		}
		// Setting a font alters the shared style object, which affects every cell that uses that
		// style, not only this one.
		if (font != null) {
			cellStyle.setFont(font);
		}
		cell.setCellStyle(cellStyle);

		return cell;
	}

	/**
	 * Creating new sheet
	 * 
	 * @param wb
	 * @param sheetName
	 * @return the created sheet
	 */
	private static SXSSFSheet createNewSheet(final SXSSFWorkbook wb, final String sheetName) {
		// The cast holds because an SXSSFWorkbook creates SXSSFSheet instances.
		return (SXSSFSheet) wb.createSheet(sheetName);
	}

	/**
	 * Creating new row
	 * 
	 * @param wb
	 * @param sheet
	 * @param rowno
	 * @param height
	 * @return the created row
	 */
	private static Row createRow(final SXSSFWorkbook wb, final SXSSFSheet sheet, final int rowno, final int height) {
		// With the streaming sheet, rows already flushed from the in-memory window can't be
		// created again, so rows must come in rising order; every caller here creates row 0, then
		// 1, 2 and so on.
		final Row row = sheet.createRow(rowno);
		row.setHeightInPoints(height);
		return row;
	}

	/**
	 * To check string is numeric or not
	 * 
	 * @param s
	 * @return true if the string parses as a number
	 */
	public static boolean isInteger(String s) {
		// Parses as a double, so decimals, signs, exponents and NaN or Infinity count as numeric,
		// for example 1e3 gives true and 12a gives false; a null argument would throw
		// NullPointerException, but createCell only passes non-null values.
		try {
			Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}
}
