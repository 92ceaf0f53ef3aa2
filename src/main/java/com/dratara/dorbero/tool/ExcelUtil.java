package com.dratara.dorbero.tool;

import android.content.Context;

import java.io.File;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * 导出 Excel (.xls)
 */
public class ExcelUtil {

    /**
     * Creates the file, replacing any old one, with one sheet whose first row holds the column
     * titles. A failure is only logged.
     */
    public static void initExcel(String path, String[] colName) {
        WritableWorkbook workbook = null;
        try {
            workbook = Workbook.createWorkbook(new File(path));
            WritableSheet sheet = workbook.createSheet("Sheet1", 0);
            for (int col = 0; col < colName.length; col++) {
                sheet.addCell(new Label(col, 0, colName[col]));
            }
            workbook.write();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(workbook);
        }
    }

    /**
     * Appends each row, one cell per string, below the rows already in the first sheet. A
     * failure is only logged.
     */
    public static void writeObjListToExcel(List<? extends List<String>> objList, String path, Context context) {
        WritableWorkbook workbook = null;
        try {
            File file = new File(path);
            // The whole old file is read into memory, so the copy may be written over it.
            Workbook old = Workbook.getWorkbook(file);
            workbook = Workbook.createWorkbook(file, old);
            WritableSheet sheet = workbook.getSheet(0);
            int start = sheet.getRows();
            for (int row = 0; row < objList.size(); row++) {
                List<String> cells = objList.get(row);
                for (int col = 0; col < cells.size(); col++) {
                    sheet.addCell(new Label(col, start + row, cells.get(col)));
                }
            }
            workbook.write();
            old.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(workbook);
        }
    }

    private static void close(WritableWorkbook workbook) {
        if (workbook == null) {
            return;
        }
        try {
            workbook.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
