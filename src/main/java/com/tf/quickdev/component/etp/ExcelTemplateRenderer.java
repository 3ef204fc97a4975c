/*
 * Fills an .xlsx template with data and writes the result to a file. Each public entry point
 * resolves the template through getExcelPoiTemplate, which loads and caches the template's .ept
 * properties and its workbook file, and then calls render(..., File). That method works only on
 * the first sheet. It replaces #key# placeholders in the string cells of the non-cycle rows from
 * dataMap, expands the cycle row into one row per dataList item, applies any configured merged
 * regions, and writes the workbook.
 */
package com.tf.quickdev.component.etp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.util.CellRangeAddress;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.stereotype.Component;

@SuppressWarnings({ "rawtypes", "unchecked" })
@Component
public class ExcelTemplateRenderer {

	// Classpath folder holding each template's <name>.ept and <name>.xlsx pair.
	@Value("${com.excel.templateFileStoreDir}")
	private String excelTemplateFileStoreDir;

	// Cache of loaded .ept Properties keyed by template name; entries are added on first use and
	// never removed, so a changed .ept is not reread.
	private Map<String, Map> templateMap = new ConcurrentHashMap<String, Map>();

	// Group 1 is the placeholder key, limited to letters, digits and underscore.
	Pattern pattern = Pattern.compile("#(\\w+)#");

	/**
	 * 以指定模板渲染，并输出到一个随机文件名称的临时文件 ，导出的文件 OnExit
	 * 
	 * @param templateName
	 * @param dataMap
	 * @param dataList
	 * @return
	 * @throws IOException
	 */
	public File renderIntoRandomNameTempFile(String templateName, Map dataMap,
			List dataList) throws IOException {

		// createTempFile needs a prefix of at least three characters, so a shorter template name
		// throws IllegalArgumentException.
		File outputFile = File.createTempFile(templateName, ".xlsx");
		outputFile.deleteOnExit();

		return render(templateName, dataMap, dataList, outputFile);
	}

	/**
	 * 以指定模板渲染,并输出到一个指定文件名称的临时文件 ，输出的文件名称，来自于模板配置文件中的 default-output-file-name,
	 * 导出的文件 OnExit
	 * 
	 * @param templateName
	 * @param dataMap
	 * @param dataList
	 * @return
	 * @throws IOException
	 */
	public File renderIntoTempFile(String templateName, Map dataMap, List dataList)
			throws IOException {

		// The file name comes from the template, so two renders of the same template and data
		// write to the same temp path.
		String tempDir = System.getProperty("java.io.tmpdir");

		Map templateInfo = getExcelPoiTemplate(templateName);
		String outputFileName = (String) templateInfo
				.get("default-output-file-name");
		// Properties.load reads bytes as ISO-8859-1; re-encoding them and decoding as GBK recovers
		// Chinese text stored in a GBK-encoded .ept.
		String decodedOutputFileName = new String(
				outputFileName.getBytes("ISO-8859-1"), "GBK");
		// The configured name may hold placeholders: "report_#deptId#.xlsx" with deptId=7 gives
		// report_7.xlsx.
		String trueOutputFileName = this.renderString(decodedOutputFileName,
				dataMap);
		File outputFile = new File(tempDir + File.separator
				+ trueOutputFileName);

		outputFile.deleteOnExit();

		return render(templateName, dataMap, dataList, outputFile);
	}

	/**
	 * 以指定模板渲染,并输出到一个指定目录的文件 ，输出的文件名称，来自于模板配置文件中的
	 * default-output-file-name
	 * 
	 * @param templateName
	 * @param dataMap
	 * @param dataList
	 * @return
	 * @throws IOException
	 */
	public File render(String templateName, Map dataMap, List dataList,
			String outputFileStoreDir) throws IOException {

		Map templateInfo = getExcelPoiTemplate(templateName);

		String outputFileName = (String) templateInfo
				.get("default-output-file-name");

		outputFileName = new String(outputFileName.getBytes("ISO-8859-1"),
				"GBK");

		String trueOutputFileName = this.renderString(outputFileName, dataMap);
		// The directory must already exist, or the FileOutputStream opened in render fails.
		File outputFile = new File(outputFileStoreDir + File.separator
				+ trueOutputFileName);

		return render(templateName, dataMap, dataList, outputFile);
	}

	/**
	 * 模板渲染： 以指定模板 渲染
	 * 
	 * @param templateName
	 *            Ｔｅｍｐｌａｔｅ　Ｎａｍｅ
	 * @param dataMap
	 *            　单个数据
	 * @param dataList
	 *            　循环数据List
	 * @throws IOException
	 */
	public File render(String templateName, Map dataMap, List dataList,
			File outputFile) throws IOException {

		Map templateInfo = getExcelPoiTemplate(templateName);

		/**
		 * 获取模板文件
		 */
		File file = (File) templateInfo.get("excel-poi-template-file");

		/**
		 * 判断是否有需要循环的行
		 */
		Object cycleRowNumObj = templateInfo.get("cycle-row-num");

		// Stays -1 when the .ept has no cycle-row-num, which turns off list rendering.
		int cycleRowNum = -1;

		if (cycleRowNumObj != null) {

			cycleRowNum = Integer
					.parseInt((String) templateInfo.get("cycle-row-num"));
			// The .ept counts rows from 1 as Excel shows them, and POI counts from 0, so
			// cycle-row-num=5 addresses index 4.
			cycleRowNum--;

		}

		// The stream is closed as soon as the workbook is loaded; the template file is only read,
		// and all output goes to outputFile.
		FileInputStream inputStream = new FileInputStream(file);

		XSSFWorkbook workbook;
		try {
			workbook = new XSSFWorkbook(inputStream);
		} finally {
			inputStream.close();
		}

		// Only the first sheet is rendered; any other sheets are written out unchanged.
		XSSFSheet sheet = workbook.getSheetAt(0);

		// /////////////////前面部分，不需要循环的，由Data MAP数据进行渲染输出
		if (dataMap != null && dataMap.size() != 0) {

			// 不循环部分 　要特殊处理
			int rowCount = sheet.getLastRowNum() + 1;

			for (int i = 0; i < rowCount; i++) {

				// The cycle row is skipped so its placeholders survive for per-item rendering;
				// filling them from dataMap would blank every key that dataMap lacks.
				if (cycleRowNum == i) {

					continue;
				}

				Row currRow = sheet.getRow(i);

				if (currRow == null) {
					continue;
				}

				int cellCount = currRow.getLastCellNum();

				for (int j = 0; j < cellCount; j++) {

					Cell currCell = currRow.getCell(j);

					if (currCell == null || currCell.getCellType() != Cell.CELL_TYPE_STRING) {
						continue;
					}

					String currOriContent = currCell.getStringCellValue();

					if (currOriContent.indexOf("#") != -1) {

						String currNewContent = this.renderString(
								currOriContent, dataMap);

						currCell.setCellValue(currNewContent);

					}
				}
			}
		}

		// ///////////////中间部分，要按照List 进行循环渲染，需要插入行
		if (cycleRowNum != -1 && dataList != null && dataList.size() > 0) {

			Row exampleCycleRow = sheet.getRow(cycleRowNum);

			int cycleInsertDataRowCount = dataList.size();

			// Rows below the template move down by size-1, and the template row is reused for the
			// first item. For example, cycle index 4 with 3 items shifts the rows from 5 down by 2
			// and fills rows 4 to 6. Nothing is shifted when the cycle row is the last row.
			if (cycleRowNum < sheet.getLastRowNum()) {

				sheet.shiftRows(cycleRowNum + 1, sheet.getLastRowNum(),
						cycleInsertDataRowCount - 1, true, false);// 正数代表向下平移，如果是负数就会覆盖
			}

			int cellCount = exampleCycleRow.getLastCellNum();

			// These are parallel per-column arrays holding the template row's text, style and
			// value type. A null text marks a column with no cell, and no cell is created there.
			String[] cellContentArr = new String[cellCount];
			CellStyle[] cellStyleArr = new CellStyle[cellCount];
			String[] cellTypeArr = new String[cellCount];

			for (int j = 0; j < cellCount; j++) {
				Cell currCell = exampleCycleRow.getCell(j);

				if (currCell == null) {
					continue;
				}

				String currOriContent = currCell.getStringCellValue();

				cellStyleArr[j] = currCell.getCellStyle();

				// A type is written inside the placeholder. "#price~num#" splits into "#price" and
				// "num#", which gives the text "#price#" and the type "num".
				if (currOriContent.contains("~")) {
					String[] tempArr = currOriContent.split("~");

					cellContentArr[j] = tempArr[0] + "#";
					cellTypeArr[j] = tempArr[1].substring(0,
							tempArr[1].length() - 1);

				} else {
					cellContentArr[j] = currOriContent;
					cellTypeArr[j] = "";
				}
			}

			for (int i = 0; i < cycleInsertDataRowCount; i++) {
				Row currInsertCycleRow = sheet.createRow(cycleRowNum + i);

				Map currRowDataMap = (Map) dataList.get(i);

				for (int k = 0; k < cellContentArr.length; k++) {
					if (cellContentArr[k] != null) {
						Cell currCell = currInsertCycleRow.createCell(k);

						String currNewContent = this.renderString(
								cellContentArr[k], currRowDataMap);

						currCell.setCellStyle(cellStyleArr[k]);

						// "" writes the rendered text, "num" parses it as a double, and "date"
						// reads the raw map value. Any other type leaves the cell styled but
						// empty.
						if (cellTypeArr[k].equals("")) {

							// 文本
							currCell.setCellValue(currNewContent);

						} else if (cellTypeArr[k].equals("num")) {
							try {
								// 数字
								currCell.setCellValue(Double
										.parseDouble(currNewContent));
							} catch (Exception ex) {

								// A missing key renders to "", which makes parseDouble throw, so
								// an absent number becomes empty text.
								currCell.setCellValue("");
							}

						} else if (cellTypeArr[k].equals("date")) {

							try {
								// 日期
								String dataKey = cellContentArr[k].split("#")[1];

								currCell.setCellValue((Date) currRowDataMap
										.get(dataKey));
							} catch (Exception ex) {

								currCell.setCellValue("");
							}
						}
					}
				}
			}
		}

		// ///////////////单元格合并区域
		Object cellMergeAreaObj = templateInfo.get("cell-merge-area");

		// Merges come after the list rows exist, so relative end rows count the inserted rows. The
		// value is a semicolon-separated list of 0-based "startRow,endRow,startCol,endCol"
		// entries.
		if (cellMergeAreaObj != null) {
			String cellMergeAreaDesc = (String) cellMergeAreaObj;

			String[] cellMergeAreaDescArr = cellMergeAreaDesc.split(";");

			for (String areaDescStr : cellMergeAreaDescArr) {
				sheet.addMergedRegion(calcCellRangeAddress(areaDescStr, sheet));
			}
		}

		FileOutputStream fileOutputStream = new FileOutputStream(outputFile);

		try {
			workbook.write(fileOutputStream);
		} finally {
			fileOutputStream.close();
		}

		return outputFile;
	}

	/**
	 * 获取CellRangeAddress
	 * 
	 * @param areaDescStr
	 *            startRow,endRow,startCol,endCol
	 * @param sheet
	 * @return
	 */

	private CellRangeAddress calcCellRangeAddress(String areaDescStr,
			XSSFSheet sheet) {

		String[] indexArr = areaDescStr.split(",");

		int startRow = Integer.parseInt(indexArr[0]);
		int endRow = Integer.parseInt(indexArr[1]);
		int startCol = Integer.parseInt(indexArr[2]);
		int endCol = Integer.parseInt(indexArr[3]);

		int lastRow = sheet.getLastRowNum();

		// An endRow below 1 counts back from the last row: with last row 25, "3,-2,0,4" merges
		// rows 3 to 23, and an endRow of 0 reaches the last row itself.
		if (endRow < 1) {

			endRow = lastRow + endRow;
		}

		return new CellRangeAddress(startRow, endRow, startCol, endCol);
	}

	// Each #key# becomes dataMap's value via toString, or "" when the key is absent or maps to
	// null. dataMap must not be null whenever the text contains a placeholder.
	private String renderString(String oriStr, Map dataMap) {

		Matcher matcher = pattern.matcher(oriStr);

		Set<String> dataKeySet = new HashSet<String>();

		StringBuffer sb = new StringBuffer();

		Map<String, String> dataKeyValueMap = new HashMap<String, String>();
		
		// Distinct keys are gathered first, and each one replaces all of its occurrences:
		// "#name#/#name#" with name=Tom gives "Tom/Tom".
		while (matcher.find()) {
			String dataKeyStr = matcher.group(1);
			
			Object dataObj = dataMap.get(dataKeyStr);

			if (dataObj != null) {
				dataKeyValueMap.put(dataKeyStr, dataObj.toString());
			} else {
				dataKeyValueMap.put(dataKeyStr, "");
			}

		}

		for (Map.Entry entry : dataKeyValueMap.entrySet()) {

			// quoteReplacement keeps any $ or \ in a value literal; the key needs no quoting
			// because it contains only word characters.
			oriStr = oriStr.replaceAll("#" + entry.getKey() + "#",
					Matcher.quoteReplacement((String) entry.getValue()));
		}

		return oriStr;
	}

	private Map getExcelPoiTemplate(String templateName) throws IOException {

		Properties templateProps = (Properties) templateMap.get(templateName);

		// On a cache miss this loads classpath:<dir>/<name>.ept and stores the matching .xlsx File
		// under "excel-poi-template-file". A missing .ept throws IOException.
		if (templateProps == null) {
			ResourcePatternResolver resourcePatternResolver = new PathMatchingResourcePatternResolver();

			Resource eptResource = resourcePatternResolver
					.getResource("classpath:" + excelTemplateFileStoreDir
							+ File.separator + templateName + ".ept");

			templateProps = new Properties();

			try (InputStream eptInputStream = eptResource.getInputStream()) {
				templateProps.load(eptInputStream);
			}

			Resource xlsxResource = resourcePatternResolver
					.getResource("classpath:" + excelTemplateFileStoreDir
							+ File.separator + templateName + ".xlsx");

			// getFile only works when the template is on the file system, not packed inside a jar.
			templateProps.put("excel-poi-template-file", xlsxResource.getFile());

			templateMap.put(templateName, templateProps);
		}

		return templateProps;
	}
}
