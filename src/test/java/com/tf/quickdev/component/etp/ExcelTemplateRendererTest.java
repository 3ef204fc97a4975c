/*
 * Builds an .xlsx template in the class setup and renders it through the context's
 * ExcelTemplateRenderer, using header data plus three item maps. It then checks the written
 * workbook cell by cell. Template cells hold #name# placeholders, some with a ~num or ~date
 * suffix. The third template row is expected to repeat once per item, so every later row moves
 * down by two. The last part checks the other ways of choosing the output file: a random temp
 * name, a temp name built from the data, and a given folder path.
 */
package com.tf.quickdev.component.etp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tf.quickdev.QuickdevTestSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.ClassPathResource;

public class ExcelTemplateRendererTest extends QuickdevTestSupport {

	/** writes the template T_order.xlsx beside T_order.ept: a title, a header, the cycle row, a total row, a blank row and a footer */
	@BeforeClass
	public static void writeTemplate() throws Exception {
		XSSFWorkbook workbook = new XSSFWorkbook();
		Sheet sheet = workbook.createSheet();
		// The row at index 2 is the one expected to repeat per item. Its ~num cell should turn
		// "1.5" into a number and the unparsable "x" into an empty string.
		String[][] rows = { { "订单 #orderNo#" }, { "Item", "Qty", "Day" }, { "#item#", "#qty~num#", "#day~date#" }, { "Total", "#total#" } };
		for (int i = 0; i < rows.length; i++) {
			Row row = sheet.createRow(i);
			for (int j = 0; j < rows[i].length; j++) {
				row.createCell(j).setCellValue(rows[i][j]);
			}
		}
		// The footer goes at index rows.length + 1 = 5, which leaves index 4 empty. After two
		// extra item rows it is expected at index 7. Its second cell is a plain number, not a
		// placeholder, so the test can check that such cells survive rendering.
		Row footer = sheet.createRow(rows.length + 1);
		footer.createCell(0).setCellValue("#orderNo#");
		footer.createCell(1).setCellValue(7);
		// ClassPathResource.getFile only works while the resource is a real file on disk, not
		// inside a jar. The .xlsx is written into the same directory as the .ept.
		File ept = new ClassPathResource("excel-templates/T_order.ept").getFile();
		try (OutputStream out = new FileOutputStream(new File(ept.getParentFile(), "T_order.xlsx"))) {
			workbook.write(out);
		}
	}

	@Test
	public void rendersTheTemplateIntoEachKindOfOutputFile() throws Exception {
		ExcelTemplateRenderer renderer = bean(ExcelTemplateRenderer.class);
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("orderNo", "A001");
		data.put("total", "3.5");
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		for (String[] item : new String[][] { { "pen", "1.5", "2024-05-01" }, { "ink", "x", "2024-05-02" }, { "pad", "2", "2024-05-03" } }) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("item", item[0]);
			row.put("qty", item[1]);
			// The dates are parsed at local midnight with the same pattern the assertion uses, so
			// the comparison does not depend on the time zone.
			row.put("day", new SimpleDateFormat("yyyy-MM-dd").parse(item[2]));
			items.add(row);
		}
		File given = File.createTempFile("given", ".xlsx");
		// When given a File, render is expected to write into it and return that same File.
		assertEquals(given, renderer.render("T_order", data, items, given));
		try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(given))) {
			Sheet sheet = workbook.getSheetAt(0);
			assertEquals("订单 A001", sheet.getRow(0).getCell(0).getStringCellValue());
			assertEquals("Qty", sheet.getRow(1).getCell(1).getStringCellValue());
			assertEquals("pen", sheet.getRow(2).getCell(0).getStringCellValue());
			assertEquals(1.5, sheet.getRow(2).getCell(1).getNumericCellValue(), 0);
			// Index 3 holds the second item, whose qty "x" cannot become a number in the ~num
			// cell.
			assertEquals("", sheet.getRow(3).getCell(1).getStringCellValue());
			assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-05-03"), sheet.getRow(4).getCell(2).getDateCellValue());
			// The total row moves from index 3 to 5 because three items fill the one template row.
			assertEquals("Total", sheet.getRow(5).getCell(0).getStringCellValue());
			assertEquals("3.5", sheet.getRow(5).getCell(1).getStringCellValue());
			assertEquals("A001", sheet.getRow(7).getCell(0).getStringCellValue());
			assertEquals(7, sheet.getRow(7).getCell(1).getNumericCellValue(), 0);
			// The template written above has no merged regions, so both regions come from
			// rendering. In 0-based rows, D3:D7 covers 2 to 6 (the items, the total row and the
			// blank row), and E1:E8 covers 0 to 7, down to the footer.
			assertEquals(2, sheet.getNumMergedRegions());
			assertEquals("D3:D7", sheet.getMergedRegion(0).formatAsString());
			assertEquals("E1:E8", sheet.getMergedRegion(1).formatAsString());
		}

		File random = renderer.renderIntoRandomNameTempFile("T_order", data, items);
		assertTrue(random.getName().startsWith("T_order") && random.length() > 0);
		// The expected name "order-A001.xlsx" carries the orderNo value, and the file lands in
		// java.io.tmpdir.
		File named = renderer.renderIntoTempFile("T_order", data, items);
		assertEquals(new File(System.getProperty("java.io.tmpdir"), "order-A001.xlsx"), named);
		assertTrue(named.length() > 0);
		File folder = Files.createTempDirectory("etp").toFile();
		// When given a folder path, render puts the file in that folder under the same
		// data-derived name and returns it.
		assertEquals(new File(folder, "order-A001.xlsx"), renderer.render("T_order", data, items, folder.getPath()));
		assertTrue(new File(folder, "order-A001.xlsx").length() > 0);
	}
}
