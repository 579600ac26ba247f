/*
 * Drives the office-text plugin as its Dart side would: each test launches the main activity,
 * sends calls on the "flutterapachepoi" channel through Start.send, and checks the string replies
 * and the files written into a fresh temporary folder. Inputs are built with Apache POI or copied
 * from a test resource. The written Word file is read back with POI. The tests also fix the
 * replies for unreadable input, unknown methods and a destroyed activity.
 */
package app.officetext;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.obvovio.obvovio.Start;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OfficeTextPluginTest {

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private ActivityController<? extends Activity> app;
  private String out;

  @Before
  public void launchApp() throws Exception {
    // Start.launch resolves the activity for ACTION_MAIN and runs it through setup, so its engine
    // exists before the first call.
    app = Start.launch(new Intent(Intent.ACTION_MAIN));
    out = new File(folder.getRoot(), "out.txt").getPath();
  }

  /**
   * Pairs the varargs into the argument map. For example, call("m", "text", "x", "destPath", p)
   * gives {text=x, destPath=p}. No varargs give an empty map, an odd count throws
   * ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
   */
  private Object call(String method, Object... keysAndValues) {
    Map<String, Object> arguments = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    // Start.send returns only a reply given before the handler returns, or Start.NOT_IMPLEMENTED
    // when the call is answered as not implemented.
    return Start.send(app.get(), "flutterapachepoi", method, arguments);
  }

  /**
   * The input always goes under "imagePath". "destPath" is the output file, or for the slide
   * methods the folder that receives the page files.
   */
  private Object extract(String method, File input, String dest) {
    return call(method, "imagePath", input.getPath(), "destPath", dest);
  }

  private static String read(String path) throws IOException {
    return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
  }

  /**
   * Only builds the path and creates nothing, so "none/w.docx" names a file in a folder that does
   * not exist.
   */
  private File file(String name) throws IOException {
    return new File(folder.getRoot(), name);
  }

  /** Two sheets; the first has an empty cell inside a row and a blank row. */
  private File workbook(Workbook workbook, String name) throws IOException {
    Sheet first = workbook.createSheet("First");
    Row row = first.createRow(0);
    row.createCell(0).setCellValue("a");
    // A cell with no value; the expected text shows it leaves nothing, not even a comma.
    row.createCell(1);
    row.createCell(2).setCellValue(2);
    // Row 1's only cell is blank, which gives an empty line in SHEETS.
    first.createRow(1).createCell(0);
    first.createRow(2).createCell(0).setCellValue("c");
    workbook.createSheet("Data").createRow(0).createCell(0).setCellValue("d");
    File file = file(name);
    try (OutputStream stream = new FileOutputStream(file)) {
      workbook.write(stream);
    }
    return file;
  }

  private File slides(String name, boolean legacy) throws IOException {
    File file = file(name);
    try (OutputStream stream = new FileOutputStream(file)) {
      if (legacy) {
        HSLFSlideShow show = new HSLFSlideShow();
        show.createSlide().createTextBox().setText("one");
        show.createSlide().createTextBox().setText("two");
        show.write(stream);
      } else {
        XMLSlideShow show = new XMLSlideShow();
        show.createSlide().createTextBox().setText("one");
        show.createSlide().createTextBox().setText("two");
        show.write(stream);
      }
    }
    return file;
  }

  @Test
  public void platformVersion() {
    assertEquals("Android " + Build.VERSION.RELEASE, call("getPlatformVersion"));
  }

  @Test
  public void writeTextToDocGivesOneParagraphALineAtSize18() throws Exception {
    String docx = file("w.docx").getPath();
    // The reply is the string "true", not a Boolean. A destination whose folder is missing gives
    // "false" rather than an error.
    assertEquals("true", call("writeTextToDoc", "destPath", docx, "text", "first\nsecond"));
    assertEquals("false", call("writeTextToDoc", "destPath", file("none/w.docx").getPath(), "text", "x"));

    // Reading back checks that each "\n"-separated line became its own paragraph ("first\nsecond"
    // gives two) and that its run is set to 18 points.
    try (InputStream stream = Files.newInputStream(new File(docx).toPath())) {
      XWPFDocument document = new XWPFDocument(stream);
      XWPFParagraph second = document.getParagraphs().get(1);
      assertEquals(2, document.getParagraphs().size());
      assertEquals("second", second.getText());
      assertEquals(18, second.getRuns().get(0).getFontSizeAsDouble(), 0);
    }
  }

  @Test
  public void docTextIsExtracted() throws Exception {
    File doc = file("sample.doc");
    try (InputStream stream = getClass().getResourceAsStream("sample.doc")) {
      Files.copy(stream, doc.toPath());
    }
    assertEquals("true", extract("extractTextFromDoc", doc, out));
    // Text from .doc ends each paragraph with "\r\n", while the .docx text below ends with "\n".
    assertEquals("Hello doc\r\nSecond line\r\n", read(out));
  }

  @Test
  public void docxTextIsExtracted() throws Exception {
    File docx = file("in.docx");
    // The .docx input is written by the plugin's own writeTextToDoc, so this test also depends on
    // that method.
    call("writeTextToDoc", "destPath", docx.getPath(), "text", "Hello docx");
    assertEquals("true", extract("extractTextFromDocx", docx, out));
    assertEquals("Hello docx\n", read(out));
  }

  /**
   * The expected text for workbook() has a "Sheet n : name" header counted from 1 and an empty
   * line, then one line per row with a comma after each non-blank cell. The numeric 2 is written
   * as "2.0".
   */
  private static final String SHEETS = "Sheet 1 : First\n\na,2.0,\n\nc,\nSheet 2 : Data\n\nd,\n";

  @Test
  public void xlsSheetsAreNumberedAndEmptyCellsSkipped() throws Exception {
    // Both Excel methods reply an empty string on success but "false" for a missing file, and give
    // the same text for .xls and .xlsx.
    assertEquals("", extract("extractTextFromExcel", workbook(new HSSFWorkbook(), "in.xls"), out));
    assertEquals(SHEETS, read(out));
  }

  @Test
  public void xlsxSheetsAreNumberedAndEmptyCellsSkipped() throws Exception {
    assertEquals("", extract("extractTextFromXLSX", workbook(new XSSFWorkbook(), "in.xlsx"), out));
    assertEquals(SHEETS, read(out));
  }

  @Test
  public void pptSlidesGoToPageFiles() throws Exception {
    // For slides the destination is a folder that gets one pageN.txt per slide, numbered from 1.
    // For .ppt the reply is "true".
    assertEquals("true", extract("extractTextFromPPT", slides("in.ppt", true),
        folder.getRoot().getPath()));
    assertEquals("one\n", read(file("page1.txt").getPath()));
    assertEquals("two\n", read(file("page2.txt").getPath()));
  }

  @Test
  public void pptxSlidesGoToPageFiles() throws Exception {
    // .pptx replies an empty string, and each page ends with two newlines instead of one.
    assertEquals("", extract("extractTextFromPPTX", slides("in.pptx", false),
        folder.getRoot().getPath()));
    assertEquals("one\n\n", read(file("page1.txt").getPath()));
    assertEquals("two\n\n", read(file("page2.txt").getPath()));
  }

  @Test
  public void unreadableInputsAreAnswered() throws Exception {
    File missing = file("missing");
    String dir = folder.getRoot().getPath();
    assertEquals("false", extract("extractTextFromDoc", missing, out));
    assertEquals("false", extract("extractTextFromDocx", missing, out));
    assertEquals("false", extract("extractTextFromPPT", missing, dir));
    assertEquals("false", extract("extractTextFromExcel", missing, out));
    assertEquals("false", extract("extractTextFromXLSX", missing, out));
    assertEquals("false", extract("extractTextFromPPTX", missing, dir));

    File truncated = file("cut.pptx");
    byte[] whole = Files.readAllBytes(slides("whole.pptx", false).toPath());
    // Keeping only the first 200 bytes of a valid .pptx cuts its zip archive short. The reply must
    // still be "false" rather than an exception.
    Files.write(truncated.toPath(), Arrays.copyOf(whole, 200));
    assertEquals("false", extract("extractTextFromPPTX", truncated, dir));
  }

  @Test
  public void otherMethodsAreNotImplemented() {
    assertEquals(Start.NOT_IMPLEMENTED, call("extractTextFromPdf"));
  }

  @Test
  public void destroyedAppDetachesThePlugin() {
    // destroy runs onDestroy, which destroys the engine and detaches each plugin. The plugin must
    // then clear its channel handler, or the call below would still be answered.
    app.destroy();
    assertEquals(Start.NOT_IMPLEMENTED, call("getPlatformVersion"));
  }
}
