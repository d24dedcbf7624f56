/*
 * Draws the single-page report cover. mergeTable builds six tables: title, order and address
 * block, equipment summary, test date and verdict, signature block, and disclaimer. It then adds
 * one page and draws the tables top to bottom through one content stream. Each table starts below
 * the previous table's bottom edge by a gap that nextY picks from its position in the array, so
 * the layout depends on both the array order and each table's rendered height. Its data comes from
 * the entity map, the logger list, the stored report record and the verdict text given to the
 * constructor.
 */
package quareTor.model.testReportModelPDF;

import quareTor.MyLoggerNFC;
import quareTor.helpers.enums.testReportEnum.PDFEntityEnum;
import quareTor.model.databaseModel.TestReportDb;
import quareTor.model.databaseModel.entityTestReport.OrderEntityReportDb;
import quareTor.model.databaseModel.entityTestReport.interfaces.EntityTestReport;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.vandeseer.easytable.TableDrawer;
import org.vandeseer.easytable.settings.HorizontalAlignment;
import org.vandeseer.easytable.structure.Row;
import org.vandeseer.easytable.structure.Table;
import org.vandeseer.easytable.structure.cell.TextCell;

class FirstPage extends TestReport {

    /**
     * Record that supplies the reference number shown in the second table.
     */
    private TestReportDb testReportDb;
    /**
     * Verdict printed in the Test Results row, as computed by the caller, e.g. "Passed" or
     * "Failed".
     */
    private String passedText;
    /**
     * Title text passed to the inherited createTitle, which forms the first table on the page.
     */
    private static final String TEXT = "TEST REPORT";

    FirstPage(List<MyLoggerNFC> loggerNFC, Map<PDFEntityEnum, EntityTestReport> mapReport, PDDocument document,
              TestReportDb testReportDb, String passedText) {

        // The base constructor here receives the entity map, which the page's tables read
        // throughout.
        super(mapReport, loggerNFC, document);
        this.testReportDb = testReportDb;
        this.passedText = passedText;
    }

    /**
     * Label, colon and value layout shared by the second to fourth tables: bold labels at width
     * 164, a centred colon at 20, and values in regular font at 200, with word breaking so long
     * values wrap inside their column.
     */
    private Table secondTable() {

        Table.TableBuilder tableBuilder = Table.builder().addColumnsOfWidth(164, 20, 200)
                .fontSize(11)
                .font(bold)
                .wordBreak(true);

        // The reference number is read from the report record passed in by the constructor.
        tableBuilder.addRow(Row.builder()
                .add(TextCell.builder()
                        .text("Reference No.")
                        .build())
                .add(TextCell.builder()
                        .text(":")
                        .horizontalAlignment(HorizontalAlignment.CENTER)
                        .build())
                .add(TextCell.builder()
                        .text(testReportDb.getReferenceNo())
                        .font(regular)
                        .build())
                .build());

        // The order entry must be an OrderEntityReportDb, because its address getters are not on
        // the EntityTestReport interface; any other implementation throws ClassCastException here.
        OrderEntityReportDb entityOrder = (OrderEntityReportDb) mapReport.get(PDFEntityEnum.order);

        tableBuilder.addRow(Row.builder()
                .add(TextCell.builder()
                        .text("Order Entity")
                        .build())
                .add(TextCell.builder()
                        .text(":")
                        .horizontalAlignment(HorizontalAlignment.CENTER)
                        .build())
                .add(TextCell.builder()
                        .text(entityOrder.getName())
                        .font(regular)
                        .build())
                .build());

        // The first address line sits on the labelled row, and the next five follow on unlabelled
        // rows.
        tableBuilder.addRow(Row.builder()
                .add(TextCell.builder()
                        .text("Address")
                        .build())
                .add(TextCell.builder()
                        .text(":")
                        .horizontalAlignment(HorizontalAlignment.CENTER)
                        .build())
                .add(TextCell.builder()
                        .text(entityOrder.getAddress1())
                        .font(regular)
                        .build())
                .build());

        tableBuilder.addRow(Row.builder()
                .add(TextCell.builder()
                        .text("")
                        .build())
                .add(TextCell.builder()
                        .text("")
                        .build())
                .add(TextCell.builder()
                        .text(entityOrder.getAddress2())
                        .font(regular)
                        .build())
                .build());

        tableBuilder.addRow(Row.builder()
                .add(TextCell.builder()
                        .text("")
                        .build())
                .add(TextCell.builder()
                        .text("")
                        .build())
                .add(TextCell.builder()
                        .text(entityOrder.getAddress3())
                        .font(regular)
                        .build())
                .build());

        tableBuilder.addRow(Row.builder()
                .add(TextCell.builder()
                        .text("")
                        .build())
                .add(TextCell.builder()
                        .text("")
                        .build())
                .add(TextCell.builder()
                        .text(entityOrder.getAddress4())
                        .font(regular)
                        .build())
                .build());

        tableBuilder.addRow(Row.builder()
                .add(TextCell.builder()
                        .text("")
                        .build())
                .add(TextCell.builder()
                        .text("")
                        .build())
                .add(TextCell.builder()
                        .text(entityOrder.getAddress5())
                        .font(regular)
                        .build())
                .build());

        tableBuilder.addRow(Row.builder()
                .add(TextCell.builder()
                        .text("")
                        .build())
                .add(TextCell.builder()
                        .text("")
                        .build())
                .add(TextCell.builder()
                        .text(entityOrder.getAddress6())
                        .font(regular)
                        .build())
                .build());
        return tableBuilder.build();
    }

    /**
     * Equipment summary with right-aligned labels: EUT, type and model names come from the entity
     * map and the rest from the logger list, which must not be empty because the AAR row reads
     * index 0.
     */
    private Table thirdTable() {

        Table.TableBuilder tableBuilder = Table.builder().addColumnsOfWidth(164, 20, 200)
                .fontSize(11)
                .font(bold)
                .wordBreak(true);

        // A null eut entry in the map throws NullPointerException here instead of printing a blank
        // value.
        tableBuilder.addRow(Row.builder()
                .add(TextCell.builder()
                        .text("Equipment Under Test (EUT)")
                        .horizontalAlignment(HorizontalAlignment.RIGHT)
                        .build())
                .add(TextCell.builder()
                        .text(":")
                        .horizontalAlignment(HorizontalAlignment.CENTER)
                        .build())
                .add(TextCell.builder()
                        .text(mapReport.get(PDFEntityEnum.eut).getName())
                        .font(regular)
                        .build())
                .build());

        tableBuilder.addRow(Row.builder()
                .add(TextCell.builder()
                        .text("Type")
                        .horizontalAlignment(HorizontalAlignment.RIGHT)
                        .build())
                .add(TextCell.builder()
                        .text(":")
                        .horizontalAlignment(HorizontalAlignment.CENTER)
                        .build())
                .add(TextCell.builder()
                        .text(mapReport.get(PDFEntityEnum.type).getName())
                        .font(regular)
                        .build())
                .build());

        tableBuilder.addRow(Row.builder()
                .add(TextCell.builder()
                        .text("Model")
                        .horizontalAlignment(HorizontalAlignment.RIGHT)
                        .build())
                .add(TextCell.builder()
                        .text(":")
                        .horizontalAlignment(HorizontalAlignment.CENTER)
                        .build())
                .add(TextCell.builder()
                        .text(mapReport.get(PDFEntityEnum.model).getName())
                        .font(regular)
                        .build())
                .build());

        // AAR is read from the first logger only, while firmware and hardware below are read from
        // the middle one.
        tableBuilder.addRow(Row.builder()
                .add(TextCell.builder()
                        .text("AAR")
                        .horizontalAlignment(HorizontalAlignment.RIGHT)
                        .build())
                .add(TextCell.builder()
                        .text(":")
                        .horizontalAlignment(HorizontalAlignment.CENTER)
                        .build())
                .add(TextCell.builder()
                        .text(loggerNFC.get(0).getAAR())
                        .font(regular)
                        .build())
                .build());

        // Firmware and hardware come from the logger at index size/2: 5 loggers give index 2, 4
        // loggers also give 2, and 1 logger gives 0.
        tableBuilder.addRow(Row.builder()
                .add(TextCell.builder()
                        .text("Firmware")
                        .horizontalAlignment(HorizontalAlignment.RIGHT)
                        .build())
                .add(TextCell.builder()
                        .text(":")
                        .horizontalAlignment(HorizontalAlignment.CENTER)
                        .build())
                .add(TextCell.builder()
                        .text(String.valueOf(loggerNFC.get(loggerNFC.size()/2).getFirmware()))
                        .font(regular)
                        .build())
                .build());

        tableBuilder.addRow(Row.builder()
                .add(TextCell.builder()
                        .text("Hardware")
                        .horizontalAlignment(HorizontalAlignment.RIGHT)
                        .build())
                .add(TextCell.builder()
                        .text(":")
                        .horizontalAlignment(HorizontalAlignment.CENTER)
                        .build())
                .add(TextCell.builder()
                        .text(String.valueOf(loggerNFC.get(loggerNFC.size()/2).getHardware()))
                        .font(regular)
                        .build())
                .build());

        // Quantity is the number of loggers, the same count that EutPage lists row by row.
        tableBuilder.addRow(Row.builder()
                .add(TextCell.builder()
                        .text("Quantity")
                        .horizontalAlignment(HorizontalAlignment.RIGHT)
                        .build())
                .add(TextCell.builder()
                        .text(":")
                        .horizontalAlignment(HorizontalAlignment.CENTER)
                        .build())
                .add(TextCell.builder()
                        .text(String.valueOf((loggerNFC.size())))
                        .font(regular)
                        .build())
                .build());
        return tableBuilder.build();
    }

    /**
     * Date and verdict rows: the date is the day the PDF is generated, not a stored test date, so
     * producing the report again on another day changes it.
     */
    private Table fourthTable() {

        mapReport.get(PDFEntityEnum.rf).getName();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Formats the current time in the default time zone as year-month-day.
        String testDate = simpleDateFormat.format(new Date());

        Table.TableBuilder tableBuilder = Table.builder().addColumnsOfWidth(164, 20, 200)
                .fontSize(11)
                .font(bold)
                .wordBreak(true);

        tableBuilder.addRow(Row.builder()
                .add(TextCell.builder()
                        .text("Date of Test")
                        .build())
                .add(TextCell.builder()
                        .text(":")
                        .horizontalAlignment(HorizontalAlignment.CENTER)
                        .build())
                .add(TextCell.builder()
                        .text(testDate)
                        .font(regular)
                        .build())
                .build());

        tableBuilder.addRow(Row.builder()
                .add(TextCell.builder()
                        .text("Test Results")
                        .build())
                .add(TextCell.builder()
                        .text(":")
                        .horizontalAlignment(HorizontalAlignment.CENTER)
                        .build())
                .add(TextCell.builder()
                        .text(passedText)
                        .font(regular)
                        .build())
                .build());
        return tableBuilder.build();
    }

    /**
     * Signature block whose third column is widened to 350 to fit the dotted line and the name
     * below it; label and colon are set to bold per cell, over the table's regular default.
     */
    private Table sixthTable() {

        Table.TableBuilder tableBuilder = Table.builder().addColumnsOfWidth(164, 20, 350)
                .fontSize(11)
                .font(regular)
                .wordBreak(true);

        // Bold label and colon, followed by a centred printed dotted line.
        tableBuilder.addRow(Row.builder()
                .add(TextCell.builder()
                        .text("Tested by")
                        .font(bold)
                        .build())
                .add(TextCell.builder()
                        .text(":")
                        .font(bold)
                        .horizontalAlignment(HorizontalAlignment.CENTER)
                        .build())
                .add(TextCell.builder()
                        .text("......................................")
                        .horizontalAlignment(HorizontalAlignment.CENTER)
                        .build())
                .build());

        // The tester's name is the user entity's toString, centred under the dotted line.
        tableBuilder.addRow(Row.builder()
                .add(TextCell.builder()
                        .text("")
                        .build())
                .add(TextCell.builder()
                        .text("")
                        .build())
                .add(TextCell.builder()
                        .text(mapReport.get(PDFEntityEnum.user).toString())
                        .horizontalAlignment(HorizontalAlignment.CENTER)
                        .build())
                .build());

        return tableBuilder.build();
    }

    /**
     * A single column of width 520 holding the fixed disclaimer; the \n forces a break after the
     * first sentence, and a line spacing of 0.9 sets wrapped lines closer than a spacing of 1.0
     * would.
     */
    private Table seventhTable() {

        Table.TableBuilder tableBuilder = Table.builder().addColumnsOfWidth(520)
                .fontSize(11)
                .font(regular)
                .wordBreak(true);

        tableBuilder.addRow(Row.builder()
                .add(TextCell.builder()
                        .text("The results shown in this test report refer only to the specimen(s) " +
                                "tested unless otherwise stated.\nThis document is issued by the Acme Sensors Sp. z o.o. " +
                                "and shall not be reproduced in parts without written approval of Acme Sensors Sp. z o.o.")
                        .horizontalAlignment(HorizontalAlignment.LEFT)
                        .lineSpacing((float) 0.9)
                        .build())
                .build());

        return tableBuilder.build();
    }







    /**
     * All six tables are built before the page is added, so an absent entity or an empty logger
     * list throws before any page is added.
     */
    @Override
    void mergeTable() {

        Table[] tables = new Table[] {createTitle(TEXT), secondTable(), thirdTable(),  fourthTable(), sixthTable(), seventhTable()};
        PDPage page = addPage(document);

        // A single stream draws every table; an IOException is printed, and whatever was drawn
        // before it stays on the page.
        try (PDPageContentStream contentStream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, false)) {
            // Y counts downward from START_Y: with a title 30 high, its top sits at START_Y − 45
            // and its bottom at START_Y − 75, so the second table's top lands at START_Y − 120.
            float startY = START_Y;
            int i = 0;

            for (Table table : tables) {
                float positionY = nextY(i, startY);

                TableDrawer tableDrawer = TableDrawer.builder()
                        .contentStream(contentStream)
                        .table(table)
                        .startX(UPPER_PADS)
                        .startY(positionY)
                        .build();
                tableDrawer.draw();

                i++;
                // The next gap is measured from this table's bottom edge, so a taller address
                // block pushes every later table down.
                startY = positionY - table.getHeight();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Vertical gap placed above the table with the given index
    private float nextY(int i, float height) {
        // Gaps in array order: 45 above the title and the order block, 20 above the equipment and
        // date tables, 65 above the signature block and 35 above the disclaimer.
        switch (i) {
            case 0:
            case 1:
                return height - 45f;
            case 2:
                return height - 20f;
            case 3:
                return height -20f;
            case 4:
                return height - 65f;
            case 5:
                return height - 35f;
            default:
                return 40f;
        }
    }
}
