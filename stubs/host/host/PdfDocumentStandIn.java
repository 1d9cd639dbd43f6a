// Host stand-in, for Robolectric, whose PdfDocument has no native document behind it: pages draw on
// real bitmap canvases, and writeTo writes a valid PDF with as many pages, of the same sizes.
// robolectric.properties installs it as the shadow of android.graphics.pdf.PdfDocument.
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class PdfDocumentStandIn {
  private final List<PdfDocument.PageInfo> pages = new ArrayList<>();

  @Implementation protected void __constructor__() {
  }

  @Implementation protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
    Bitmap bitmap = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
    return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
        ClassParameter.from(Canvas.class, new Canvas(bitmap)),
        ClassParameter.from(PdfDocument.PageInfo.class, info));
  }

  @Implementation protected void finishPage(PdfDocument.Page page) {
    pages.add(page.getInfo());
  }

  @Implementation protected List<PdfDocument.PageInfo> getPages() {
    return pages;
  }

  /**
   * Nothing is released or marked closed, so later calls still work, whereas PdfDocument throws
   * IllegalStateException once closed.
   */
  @Implementation protected void close() {
  }

  /**
   * Each page is written empty, with only its MediaBox, so whatever was drawn on its canvas is
   * lost, unlike PdfDocument, which writes the drawn content.
   */
  @Implementation protected void writeTo(OutputStream out) throws IOException {
    StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
    List<Integer> offsets = new ArrayList<>();
    StringBuilder kids = new StringBuilder();
    for (int i = 0; i < pages.size(); i++) kids.append(i + 3).append(" 0 R ");
    List<String> objects = new ArrayList<>(List.of("<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>"));
    for (PdfDocument.PageInfo page : pages) {
      objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + page.getPageWidth() + " "
          + page.getPageHeight() + "] >>");
    }
    for (int i = 0; i < objects.size(); i++) {
      offsets.add(pdf.length());
      pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
    }
    int xref = pdf.length();
    pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
    for (int offset : offsets) pdf.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
    pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
        .append(xref).append("\n%%EOF\n");
    out.write(pdf.toString().getBytes(StandardCharsets.US_ASCII));
  }
}
