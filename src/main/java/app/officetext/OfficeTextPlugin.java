/*
 * Exposes Apache POI text extraction and .docx writing to Flutter over a method channel.
 * onAttachedToEngine sets JVM-wide StAX factory properties and registers the channel, and
 * onMethodCall then routes each call by name to one private worker per file format. Each extractor
 * opens the source file, walks its structure and writes plain text to destPath, or for slideshows
 * to one pageN.txt per slide inside destPath. It then answers the caller with a string: "true" or
 * "" on success and "false" after an exception. createFile is shared by the extractors and resets
 * each target before a writer opens it.
 */
package app.officetext;

import android.os.Build;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.hslf.usermodel.HSLFSlide;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hslf.usermodel.HSLFTextParagraph;
import org.apache.poi.hslf.usermodel.HSLFTextRun;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSheet;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

public class OfficeTextPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

  /**
   * Set in onAttachedToEngine and dereferenced in onDetachedFromEngine, so attach must run before
   * detach.
   */
  private MethodChannel channel;
  /**
   * Deletes any existing file and creates an empty one, so the append-mode writers that callers
   * open next start at zero length rather than adding to older output. An IOException from
   * createNewFile, for example when the parent directory is missing, is only printed. The File is
   * still returned, and the caller's own FileWriter or FileOutputStream then fails and leads to
   * the "false" reply.
   */
  private File createFile(String destPath){
      File dest = new File(destPath);
      try {

          if (dest.exists()) {
              dest.delete();
          }
          dest.createNewFile();
      } catch (IOException e) {
              e.printStackTrace();
          }
      return dest;
  }
  /**
   * Parses a legacy binary Word file with HWPFDocument and writes each paragraph string from
   * WordExtractor.getParagraphText back to back into destPath. No separator is added, so any line
   * breaks come only from the paragraph strings themselves. Any exception, such as a missing
   * source, an unreadable format or a failed write, closes the writer if it was opened and answers
   * "false".
   */
  private void extractDocText(String imagePath, String destPath, MethodChannel.Result result){
      System.out.println("dana2 extracting doc");
      FileWriter output = null;
      try {

          System.out.println("dana2 extracting doc");
          File dest = createFile(destPath);
          // Append mode adds nothing here because createFile has just emptied the file.
          output = new FileWriter(dest,true);
          FileInputStream fis = new FileInputStream(imagePath);
          HWPFDocument document = new HWPFDocument(fis);

          WordExtractor extractor = new WordExtractor(document);
          String [] fileData = extractor.getParagraphText();
          for(int i=0;i<fileData.length;i++){
              // Null entries are skipped because FileWriter.write would throw on a null String.
              if(fileData[i] != null) {
                  System.out.println(fileData[i]);
                  output.write(fileData[i]);
              }
          }
          output.flush();
          output.close();
      } catch (Exception e) {
          // output is still null when the FileWriter constructor itself failed, so there is
          // nothing to close.
          if (output != null) {
              try {
                  output.close();
              } catch (IOException e1) {
                  e1.printStackTrace();
              }
          }
          e.printStackTrace();
          result.success("false");
          return;
      }
        result.success("true");
  }
    /**
     * Follows the same flow as the .doc path, but XWPFWordExtractor.getText returns the whole
     * document as one string, which is written in a single call.
     */
    private void extractDocxText(String imagePath, String destPath, MethodChannel.Result result){
        System.out.println("dana2 extracting docx");
        FileWriter output = null;
        try {
            System.out.println("dana2 extracting docx");
            File dest = createFile(destPath);
            output = new FileWriter(dest,true);
            FileInputStream fis = new FileInputStream(imagePath);
            XWPFDocument document = new XWPFDocument(fis);
            XWPFWordExtractor extractor = new XWPFWordExtractor(document);
            String text = extractor.getText();
            output.write(text);
            System.out.println("dana creating docx");
            output.flush();
            output.close();
        } catch (Exception e) {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            e.printStackTrace();
            result.success("false");
            return;
        }
        result.success("true");
    }
    /**
     * Reads a binary .xls workbook through POIFSFileSystem and HSSFWorkbook. For each sheet it
     * writes a header line, then one text line per stored row. For example, the first sheet named
     * Sales gives "Sheet 1 : Sales\n\n", and a row whose cells read "a", "" and "3.0" gives
     * "a,3.0,\n".
     */
    private void extractExcelText(String imagePath, String destPath, MethodChannel.Result result){
        FileWriter output = null;
        try {
            File file = new File(imagePath);
            FileInputStream fileInputStream = new FileInputStream(file);
            File dest = createFile(destPath);
            output = new FileWriter(dest,true);

            POIFSFileSystem fileSystem = new POIFSFileSystem(fileInputStream);
            HSSFWorkbook workBook = new HSSFWorkbook(fileSystem);
            int sheetCount = workBook.getNumberOfSheets();
            System.out.println("sheet Value: " + sheetCount);

            //loop through the Sheets of Excel File
            for (int i = 0; i < sheetCount; i++) {
                HSSFSheet sheet = workBook.getSheetAt(i);

                // Writing Sheet name
                int j=i+1;
                // j turns the zero-based sheet index into the one-based label, so index 0 prints
                // as "Sheet 1".
                String sheetName = "Sheet "+j+ " : ";
                sheetName = sheetName+sheet.getSheetName() +"\n";
                // sheetName already ends in "\n", so this second newline leaves a blank line under
                // each header.
                output.write(sheetName+"\n");

                // Get iterator to all the rows in current sheet
                Iterator<Row> rowIterator = sheet.rowIterator();

                // Traversing over each row of XLS file
                while (rowIterator.hasNext()) {
                    // rowIterator yields only rows that exist in the sheet, so gaps between data
                    // rows produce no output lines.
                    HSSFRow row = (HSSFRow) rowIterator.next();

                    // For each row, get the cell iterator and traverse over each cell
                    Iterator<Cell> cellIterator = row.cellIterator();
                    String line = "";
                    while (cellIterator.hasNext()) {
                        HSSFCell cell = (HSSFCell) cellIterator.next();
                        // Cells whose text is empty add no comma, so the commas do not keep column
                        // positions. "a", "" and "b" become "a,b,", which is the same as two
                        // adjacent cells.
                        if(!cell.toString().isEmpty())
                            line =line + cell.toString()+",";
                        System.out.println("cell Value: " + cell.toString());
                    }
                    // Every visited row ends with a newline, so a row holding only empty cells
                    // still writes a blank line.
                    line = line +"\n";
                    output.write(line);
                }

            }
            output.flush();
            output.close();

        }catch (Exception e){
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            e.printStackTrace();
            result.success("false");
            return;
        }
         // The reply is an empty string on success and "false" after an exception.
         result.success("");

    }
    /**
     * Treats destPath as a directory and writes page1.txt, page2.txt and so on, one per slide.
     * Every text run is printed on its own line, so a paragraph made of several runs is split
     * across lines. An exception on any slide stops the loop and answers "false", while page files
     * already written stay in place.
     */
    private void extractPptText(String imagePath, String destPath, MethodChannel.Result result){
        try {
            FileInputStream fis = new FileInputStream(imagePath);
            HSLFSlideShow ss = new HSLFSlideShow(fis);

            List<HSLFSlide> slides = ss.getSlides();
            for (int i=0; i < slides.size(); i++) {
                // Each slide goes to its own page file
                String pageName = "page"+(i+1)+".txt";
                // The "/" separator is added here, so destPath should not end with one, and the
                // directory must already exist.
                String pagePath = destPath+ "/"+pageName;

                createFile(pagePath);

                // FileOutputStream opens without append, so each page file holds only this slide's
                // text.
                FileOutputStream fos = new FileOutputStream(pagePath);

                PrintStream pr = new PrintStream(fos);

                HSLFSlide slide = slides.get(i);
                List<List<HSLFTextParagraph>> textParas = slide.getTextParagraphs();

                // getTextParagraphs groups paragraphs by text box. Those groups are walked in
                // order, then the paragraphs in each group, then the runs in each paragraph.
                for (int j=0; j< textParas.size(); j++) {
                    List<HSLFTextParagraph> paras = textParas.get(j);
                    for (int k=0; k< paras.size(); k++) {
                        List<HSLFTextRun> runs = paras.get(k).getTextRuns();
                        for (int l=0; l< runs.size(); l++){
                            pr.println(runs.get(l).getRawText());


                        }
                    }
                }
                pr.flush();
                pr.close();


            }
        }catch(Exception e){
            e.printStackTrace();
            result.success("false");
            return;
        }
        result.success("true");
    }
    /**
     * Like the .ppt path, writes one pageN.txt per slide under the destPath directory. Each text
     * shape adds its getText result plus a newline, and a final newline ends the slide. A slide
     * with a title "Intro" and a body "a" therefore gives "Intro\na\n\n".
     */
    private void extractPptxText(String imagePath, String destPath, MethodChannel.Result result){
        try {
            File file = new File(imagePath);
            FileInputStream fis = new FileInputStream(file);
            XMLSlideShow pptxSlideShow = new XMLSlideShow(fis);
            List<XSLFSlide> slides = pptxSlideShow.getSlides();
            XSLFSheet sheet;

            for (int i = 0; i < slides.size(); i++) {

                sheet = slides.get(i);
                System.out.println("Starting slide...");

                int j=i+1;
                // pagePath carries its own leading "/", so for a destPath of "/out", slide index 0
                // goes to "/out/page1.txt".
                String pagePath = "/page"+j+".txt";
                File dest = createFile(destPath+pagePath);
                FileWriter output = new FileWriter(dest,true);

                // getShapes lists only top-level shapes, so text inside a group shape is not
                // reached by the instanceof test below.
                Iterator<XSLFShape> shapes = sheet.getShapes().iterator();
                String slideText = "";
                while (shapes.hasNext()) {
                    XSLFShape shape = shapes.next();
                    // Pictures, connectors and other shapes without text are skipped here.
                    if (shape instanceof XSLFTextShape) {
                        XSLFTextShape tsh = (XSLFTextShape) shape;
                        String paragraph = tsh.getText();
                        slideText = slideText+paragraph+"\n";
                        System.out.println("Text: " + paragraph);

                    }
                }
                slideText = slideText +"\n";
                output.write(slideText);
                output.flush();
                output.close();

            }
        }catch (Exception e){
            e.printStackTrace();
            result.success("false");
            return;
        }
        // The reply is an empty string on success; a slideshow that fails to open or to be written
        // out is answered "false".
        result.success("");
    }
    /**
     * Produces the same output layout as the .xls path: a "Sheet N : name" header with a blank
     * line after it, then comma-terminated non-empty cell texts, one line per stored row.
     */
    private void extractXlsxText(String imagePath, String destPath ,MethodChannel.Result result){
        FileWriter output = null;
        try {
            File file = new File(imagePath);
            File dest = createFile(destPath);
            output = new FileWriter(dest,true);

            // Opening from a File rather than a stream can also throw InvalidFormatException, and
            // the Exception catch below covers that too.
            XSSFWorkbook workBook = new XSSFWorkbook(file);
            int sheetCount = workBook.getNumberOfSheets();
            System.out.println("sheet Value: " + sheetCount);

            //loop through the Sheets of Excel File
            for (int i = 0; i < sheetCount; i++) {
                XSSFSheet sheet = workBook.getSheetAt(i);
                // Writing Sheet name
                int j=i+1;
                String sheetName = "Sheet "+j+ " : ";
                sheetName = sheetName+sheet.getSheetName() +"\n";
                output.write(sheetName+"\n");

                // Get iterator to all the rows in current sheet
                Iterator<Row> rowIterator = sheet.rowIterator();

                // Traversing over each row of XLSX file
                while (rowIterator.hasNext()) {
                    XSSFRow row = (XSSFRow) rowIterator.next();

                    // For each row, get the cell iterator and traverse over each cell
                    Iterator<Cell> cellIterator = row.cellIterator();
                    String line = "";
                    while (cellIterator.hasNext()) {
                        XSSFCell cell = (XSSFCell) cellIterator.next();
                        if(!cell.toString().isEmpty())
                            line =line + cell.toString()+",";
                        System.out.println("cell Value: " + cell.toString());
                    }
                    line = line +"\n";
                    output.write(line);

                }
            }
            // revert() releases the file without writing the workbook back into it, as close() would.
            workBook.getPackage().revert();
            output.flush();
            output.close();
        }catch (Exception e){
            e.printStackTrace();
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            result.success("false");
            return;
        }
      // As in the .xls path, the reply is an empty string on success and "false" on failure.
      result.success("");
    }
    /**
     * Every line of text becomes its own paragraph with a single run at size 18. An empty input
     * still gives a document with one empty paragraph. The reply is "true", or "false" when writing
     * fails.
     */
    private void writeDocText(String destPath,String text, MethodChannel.Result result){
        //Blank Document
        XWPFDocument document = new XWPFDocument();
        // split drops trailing empty strings, so "a\n\nb\n\n" yields the paragraphs "a", "" and
        // "b". A "\r" before each "\n" stays in the run text. text must be non-null, because this
        // line runs outside the try block.
        String[] fileData = text.split("\n");
        for(String data: fileData){
        System.out.println("writing docx");
        System.out.println(data);
        XWPFParagraph paragraph = document.createParagraph();
        XWPFRun run = paragraph.createRun();

        run.setText(data);
        run.setFontSize(18);
}
        try {
            // Opened without append, so an existing file at destPath is overwritten; createFile is
            // not used on this path.
            FileOutputStream out = new FileOutputStream(new File(destPath));
            document.write(out);
            out.close();
            document.close();
        } catch (IOException e) {
            e.printStackTrace();
            result.success("false");
            return;
        }
            result.success("true");
    }

  /**
   * Matches the method name exactly and reads arguments by key without checking them, so an absent
   * key reaches the worker as null. Each worker runs synchronously on the thread that delivered
   * the call. Any name not listed gets notImplemented.
   */
  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    if (call.method.equals("getPlatformVersion")) {
      // Replies with the Android release string, for example "Android 13".
      result.success("Android " + Build.VERSION.RELEASE);
    }
    else  if (call.method.equals("writeTextToDoc")) {
         // Here destPath names the .docx file to create, and text is the content to be split into
         // paragraphs.
         String destPath = call.argument("destPath");
         String text = call.argument("text");
         writeDocText(destPath,text,result);
    }else if (call.method.equals("extractTextFromDoc")) {
      // Every extractor takes its source path under the "imagePath" key and its output location
      // under "destPath".
      String imagePath = call.argument("imagePath");
        String destPath = call.argument("destPath");
        extractDocText(imagePath, destPath, result);
    }
    else if (call.method.equals("extractTextFromDocx")) {
        String imagePath = call.argument("imagePath");
        String destPath = call.argument("destPath");
        extractDocxText(imagePath, destPath, result);
    }
   else if (call.method.equals("extractTextFromExcel")) {
        String imagePath = call.argument("imagePath");
        String destPath = call.argument("destPath");
        extractExcelText(imagePath, destPath, result);
    }
    else if (call.method.equals("extractTextFromXLSX")) {
        String imagePath = call.argument("imagePath");
        String destPath = call.argument("destPath");
        extractXlsxText(imagePath, destPath, result);
    }
    else if (call.method.equals("extractTextFromPPTX")) {
        // For both slideshow formats, destPath must be an existing directory rather than a file
        // path.
        String imagePath = call.argument("imagePath");
        String destPath = call.argument("destPath");
        extractPptxText(imagePath, destPath, result);
    }
    else if (call.method.equals("extractTextFromPPT")) {
        String imagePath = call.argument("imagePath");
        String destPath = call.argument("destPath");
        extractPptText(imagePath, destPath, result);
    }
      else {
      result.notImplemented();
    }

    }
  /**
   * Removing the handler stops calls from reaching this instance after the engine detaches.
   */
  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
      channel.setMethodCallHandler(null);
  }
    /**
     * The StAX properties are set before any XML-based POI class runs. Both the POI-prefixed and
     * the standard javax.xml.stream keys point to the Aalto implementations, so the XSSF, XWPF and
     * XSLF paths parse and write with those factories. These are process-wide system properties,
     * so other code in the same process that looks up StAX factories sees them too.
     */
    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        System.setProperty("org.apache.poi.javax.xml.stream.XMLInputFactory", "com.fasterxml.aalto.stax.InputFactoryImpl");
        System.setProperty("org.apache.poi.javax.xml.stream.XMLOutputFactory", "com.fasterxml.aalto.stax.OutputFactoryImpl");
        System.setProperty("org.apache.poi.javax.xml.stream.XMLEventFactory", "com.fasterxml.aalto.stax.EventFactoryImpl");
        System.setProperty("javax.xml.stream.XMLInputFactory", "com.fasterxml.aalto.stax.InputFactoryImpl");
        System.setProperty("javax.xml.stream.XMLOutputFactory", "com.fasterxml.aalto.stax.OutputFactoryImpl");
        System.setProperty("javax.xml.stream.XMLEventFactory", "com.fasterxml.aalto.stax.EventFactoryImpl");
        // "flutterapachepoi" must match the channel name the Flutter side uses to invoke these
        // methods.
        channel = new MethodChannel(binding.getBinaryMessenger(), "flutterapachepoi");
        channel.setMethodCallHandler(this);
    }

}
