/*
 * Draws the equipment list as pages of at most 38 rows. mergeTable works out how many pages the
 * logger list needs, and for each one adds a page, draws the title near the top and then draws a
 * table built by headerOfEut below it. headerOfEut reads rows starting at the shared cursor
 * indexOfDataBase and advances it by a full page on each call, so it must be called once per page,
 * in page order. The font, padding, page and title helpers are inherited from the TestReport base.
 */
package quareTor.model.testReportModelPDF;

import quareTor.MyLoggerNFC;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.vandeseer.easytable.TableDrawer;
import org.vandeseer.easytable.settings.HorizontalAlignment;
import org.vandeseer.easytable.settings.VerticalAlignment;
import org.vandeseer.easytable.structure.Row;
import org.vandeseer.easytable.structure.Table;
import org.vandeseer.easytable.structure.cell.TextCell;

class EutPage extends TestReport{

    /**
     * Index of the first logger not yet drawn; set only by the constructor and advanced by
     * headerOfEut.
     */
    private int indexOfDataBase;

    /**
     * Rows per page; with 100 loggers the pages hold rows 1–38, 39–76 and 77–100.
     */
    private static final int HOW_MUCH_ON_PAGE = 38;
    private static final String TEXT = "EUT LIST";

    EutPage(List<MyLoggerNFC> loggerNFC, PDDocument document) {
        super(loggerNFC, document);
        this.indexOfDataBase = 0;
    }

    /**
     * Builds one page's table: a bold header row, then one row per logger from the cursor to the
     * page end, then a closing row. lastLoop is the page count, modulo is the size of a partial
     * last page, and i is the current page index.
     */
    private Table headerOfEut(int index, int lastLoop, int modulo, int i) {

        Table.TableBuilder tableBuilder = Table.builder()
                .addColumnsOfWidth(37, 68, 51, 55, 54, 148, 63, 41).fontSize(10)
                .horizontalAlignment(HorizontalAlignment.CENTER)
                .verticalAlignment(VerticalAlignment.MIDDLE)
                .font(bold);

        tableBuilder.addRow(Row.builder()
                .add(TextCell.builder()
                        .text("No").borderWidth(1)
                        .build())
                .add(TextCell.builder()
                        .text("ID Number").borderWidth(1)
                        .build())
                .add(TextCell.builder()
                        .text("Humidity").borderWidth(1)
                        .build())
                .add(TextCell.builder()
                        .text("Hardware").borderWidth(1)
                        .build())
                .add(TextCell.builder()
                        .text("Firmware").borderWidth(1)
                        .build())
                .add(TextCell.builder()
                        .text("AAR").borderWidth(1)
                        .build())
                .add(TextCell.builder()
                        .text("Calibration Date").borderWidth(1)
                        .build())
                .add(TextCell.builder()
                        .text("Status").borderWidth(1)
                        .build())
                .build());

                tableBuilder.font(regular);

        // A full page ends 38 rows past the cursor; only the last page of a list whose size is not
        // a multiple of 38 stops at cursor plus remainder, e.g. 100 loggers give a third page
        // ending at 76 + 24 = 100.
        int endIndex = indexOfDataBase + HOW_MUCH_ON_PAGE;

        if(modulo != 0 && i == lastLoop - 1) {
            endIndex = indexOfDataBase + modulo;
        }

            for(int j = indexOfDataBase; j < endIndex; j++) {

                String humid;

                // A humidity value of "0" is shown as NO, and any other value as YES.
                if(loggerNFC.get(j).getHumidityTable().equals("0")) {
                    humid = "NO";
                } else {
                    humid = "YES";
                }

                // Only the first cell has a left border and the last a right border, so data rows
                // are framed at the sides without inner grid lines; the calibration text keeps its
                // first ten characters, so it must be at least ten long or substring throws.
                tableBuilder.addRow(Row.builder()
                        .add(TextCell.builder()
                                .text(String.valueOf(j+1))
                                .borderWidthLeft(1)
                                .build())
                        .add(TextCell.builder()
                                .text(String.valueOf(loggerNFC.get(j).getLoggerNo()))
                                .build())
                        .add(TextCell.builder()
                                .text(humid)
                                .build())
                        .add(TextCell.builder()
                                .text(String.valueOf(loggerNFC.get(j).getHardware()))
                                .build())
                        .add(TextCell.builder()
                                .text(String.valueOf(loggerNFC.get(j).getFirmware()))
                                .build())
                        .add(TextCell.builder()
                                .text(String.valueOf(loggerNFC.get(j).getAAR()))
                                .build())
                        .add(TextCell.builder()
                                .text(String.valueOf(loggerNFC.get(j).getCalibration()).substring(0, 10))
                                .build())
                        .add(TextCell.builder()
                                .text("Passed")
                                .borderWidthRight(1)
                                .build())
                        .build());
            }

            // Advances by a full page even after a short last page; the cursor is not read again
            // once the last page is built.
            indexOfDataBase += HOW_MUCH_ON_PAGE;

                // Empty row spanning all eight columns whose top border closes the bottom of the
                // side-framed data rows.
                tableBuilder.addRow(Row.builder()
                        .add(TextCell.builder()
                                .text("")
                                .colSpan(8)
                                .borderWidthTop(1)
                                .build())
                        .build());

        return tableBuilder.build();
    }

    @Override
    void mergeTable() {

        // Holds one entry per logger; only its size is read, to compute the page count.
        ArrayList<Integer> arrayList = new ArrayList<>();

        for (int i = 0; i < this.loggerNFC.size(); i++) {
            arrayList.add(1);
        }

        // Ceiling division: 76 loggers give 2 pages, 77 give 3, and an empty list gives 0, so
        // nothing is drawn.
        int howManyLoops = (arrayList.size() / HOW_MUCH_ON_PAGE);
        int rest = (arrayList.size() % HOW_MUCH_ON_PAGE);
        if(rest != 0)
            howManyLoops++;

        for(int i = 0; i < howManyLoops; i++) {

            // Each page is drawn through two separate content streams in APPEND mode: the title at
            // y 745, then the list at y 712 below it.
            PDPage page = addPage(document);

            // An IOException is printed and the loop continues, so the page stays in the document
            // even if drawing on it fails.
            try (PDPageContentStream contentStream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, false)) {
                Table table = createTitle(TEXT);

                TableDrawer tableDrawer = TableDrawer.builder()
                        .contentStream(contentStream)
                        .table(table)
                        .startX(UPPER_PADS)
                        .startY(745f)
                        .build();
                tableDrawer.draw();

            } catch (IOException e) {
                e.printStackTrace();
            }

            // Built after the title stream has closed; this call moves the cursor on to the next
            // page's first row.
            Table eutTable = headerOfEut(indexOfDataBase, howManyLoops, rest, i);

            try (PDPageContentStream contentStream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, false)) {

                TableDrawer tableDrawer = TableDrawer.builder()
                        .contentStream(contentStream)
                        .table(eutTable)
                        .startX(UPPER_PADS)
                        .startY(712f)
                        .build();
                tableDrawer.draw();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
