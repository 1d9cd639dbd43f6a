/*
 * Renders an attendance list to a PDF file, one table row per student. write first wraps each
 * student's six cells into StaticLayouts through Row, then packs rows onto pages as Part slices,
 * splitting a row by text line when it cannot fit. Only after that does it draw each page, so the
 * footer can print the total page count. Every page repeats the school header and the column
 * header band.
 */
package com.calralia.pathsala;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class AttendancePdf {
  static final class Student {
    final String name, roll, className, section, status;

    Student(String name, String roll, String className, String section, String status) {
      this.name = name;
      this.roll = roll;
      this.className = className;
      this.section = section;
      this.status = status;
    }
  }

  /**
   * These are in PDF points. The header band runs from 190 to 218, and body rows fill from 218
   * down to 780.
   */
  private static final int WIDTH = 595, HEIGHT = 842, LEFT = 36, BOTTOM = 780, TABLE_TOP = 190, BODY_TOP = 218;
  /**
   * The widths sum to 523, which is 595 minus the two 36-point margins.
   */
  private static final int[] COLUMNS = { 26, 43, 228, 86, 50, 90 };
  private static final int INK = Color.rgb(28, 48, 65), BLUE = Color.rgb(35, 91, 153);

  static void write(File file, String school, String address, String session, String teacher, String date, String title,
      List<Student> students) throws IOException {
    // Split rows into page-sized parts; a row taller than a page continues on the next one.
    List<List<Part>> pages = new ArrayList<>();
    List<Part> current = new ArrayList<>();
    // A first page is created up front, so an empty list still yields one page with the header and
    // the "No students" note.
    pages.add(current);
    // y marks where the next part would start on the current page.
    int y = BODY_TOP;
    for (int index = 0; index < students.size(); index++) {
      Row row = new Row(index, students.get(index));
      int start = 0;
      while (start < row.lines) {
        int count = row.lines - start;
        int available = BOTTOM - y;
        // A new page starts only if the row does not fit and this page already holds something. On
        // a fresh page the row is split instead of skipping to yet another empty page.
        if (row.height(start, count) > available && y > BODY_TOP) { current = new ArrayList<>(); pages.add(current); y = BODY_TOP; available = BOTTOM - BODY_TOP; }
        while (count > 1 && row.height(start, count) > available) count--;
        Part part = new Part(row, start, count);
        current.add(part); y += part.height; start += count;
        // The rest of a split row always continues at the top of a fresh page.
        if (start < row.lines) { current = new ArrayList<>(); pages.add(current); y = BODY_TOP; }
      }
    }
    PdfDocument document = new PdfDocument();
    try {
      for (int page = 0; page < pages.size(); page++) {
        PdfDocument.Page sheet = document.startPage(new PdfDocument.PageInfo.Builder(WIDTH, HEIGHT, page + 1).create());
        try {
          Canvas canvas = sheet.getCanvas();
          canvas.drawColor(Color.WHITE);
          line(canvas, school, LEFT, 54, WIDTH - LEFT * 2, 17, INK, true);
          line(canvas, address, LEFT, 75, WIDTH - LEFT * 2, 10, INK, false);
          line(canvas, title, LEFT, 109, WIDTH - LEFT * 2, 21, BLUE, true);
          line(canvas, "Date: " + date + "     Session: " + session, LEFT, 135, WIDTH - LEFT * 2, 11, INK, false);
          line(canvas, "Teacher: " + teacher, LEFT, 155, WIDTH - LEFT * 2, 11, INK, false);
          line(canvas, "Total students: " + students.size(), LEFT, 176, WIDTH - LEFT * 2, 11, BLUE, true);
          Paint rule = new Paint();
          rule.setColor(BLUE);
          canvas.drawRect(LEFT, TABLE_TOP, WIDTH - LEFT, BODY_TOP, rule);
          String[] labels = { "No.", "Roll", "Student name", "Class", "Section", "Status" };
          int labelX = LEFT;
          for (int i = 0; i < labels.length; i++) { line(canvas, labels[i], labelX + 5, TABLE_TOP + 18, COLUMNS[i] - 10, 9, Color.WHITE, true); labelX += COLUMNS[i]; }
          int bodyY = BODY_TOP;
          for (Part part : pages.get(page)) {
            // Shading follows the row index, so both halves of a split row share a colour.
            rule.setColor(part.row.index % 2 == 0 ? Color.rgb(242, 246, 250) : Color.WHITE);
            canvas.drawRect(LEFT, bodyY, WIDTH - LEFT, bodyY + part.height, rule);
            int x = LEFT;
            for (int i = 0; i < COLUMNS.length; i++) {
              StaticLayout layout = part.row.cells[i];
              // A cell with fewer lines than part.start has nothing to draw in this slice.
              if (part.start < layout.getLineCount()) {
                canvas.save();
                // The clip keeps 7 points of padding top and bottom and hides lines that belong to
                // the next part.
                canvas.clipRect(x + 5, bodyY + 7, x + COLUMNS[i] - 5, bodyY + part.height - 7);
                // Shifting up by the top of line start puts that line at the top of the slice.
                canvas.translate(x + 5, bodyY + 7 - layout.getLineTop(part.start));
                layout.draw(canvas);
                canvas.restore();
              }
              x += COLUMNS[i];
            }
            rule.setColor(Color.rgb(218, 227, 236));
            // Draws a 1-point divider along the bottom edge of the slice.
            canvas.drawRect(LEFT, bodyY + part.height - 1, WIDTH - LEFT, bodyY + part.height, rule);
            bodyY += part.height;
          }
          if (students.isEmpty()) line(canvas, "No students in this list.", LEFT, BODY_TOP + 30, WIDTH - LEFT * 2, 12, INK, false);
          line(canvas, "Adhyapak \u00b7 Saved attendance \u00b7 Page " + (page + 1) + " of " + pages.size(), LEFT, HEIGHT - 27, WIDTH - LEFT * 2, 9, INK, false);
        } finally {
          // In finally, so every started page is finished even if drawing throws.
          document.finishPage(sheet);
        }
      }
      try (FileOutputStream out = new FileOutputStream(file)) { document.writeTo(out); }
    } finally {
      document.close();
    }
  }

  /**
   * Holds one student's wrapped cells. lines is the largest line count among them, and at least 1.
   */
  private static final class Row {
    final int index;
    final StaticLayout[] cells = new StaticLayout[COLUMNS.length];
    int lines = 1;

    Row(int index, Student student) {
      this.index = index;
      String[] values = { String.valueOf(index + 1), student.roll, student.name, student.className, student.section, student.status };
      for (int i = 0; i < values.length; i++) {
        // The wrap width is the column minus 10, which matches the 5-point insets used when
        // drawing.
        TextPaint paint = paint(10.5f, INK, false);
        cells[i] = StaticLayout.Builder.obtain(values[i], 0, values[i].length(), paint, COLUMNS[i] - 10)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false).setLineSpacing(2, 1).build();
        lines = Math.max(lines, cells[i].getLineCount());
      }
    }

    /**
     * Measures the tallest cell span over lines start to start+count, adds 14 for padding, and
     * floors the result at 32. For example, a span of 12 points gives 26, which is raised to 32.
     */
    int height(int start, int count) {
      int tallest = 16;
      for (StaticLayout layout : cells) {
        if (start < layout.getLineCount()) {
          int end = Math.min(start + count, layout.getLineCount());
          tallest = Math.max(tallest, layout.getLineTop(end) - layout.getLineTop(start) + 14);
        }
      }
      return Math.max(32, tallest);
    }
  }

  private static final class Part {
    final Row row; final int start, count, height;
    /**
     * The height is fixed at construction, so page packing and drawing use the same value.
     */
    Part(Row row, int start, int count) { this.row = row; this.start = start; this.count = count; this.height = row.height(start, count); }
  }

  private static TextPaint paint(float size, int color, boolean bold) {
    TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    paint.setTextSize(size);
    paint.setColor(color);
    paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
    return paint;
  }

  /**
   * Draws at baseline y. Text wider than width is cut with a trailing ellipsis.
   */
  private static void line(Canvas canvas, String value, float x, float y, float width, float size, int color, boolean bold) {
    TextPaint paint = paint(size, color, bold);
    CharSequence text = TextUtils.ellipsize(value, paint, width, TextUtils.TruncateAt.END);
    canvas.drawText(text.toString(), x, y, paint);
  }
}
