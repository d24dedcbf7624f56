package quareTor.model.testReportModelPDF;

import quareTor.MyLoggerNFC;
import quareTor.helpers.enums.testReportEnum.PDFEntityEnum;
import quareTor.helpers.enums.testReportEnum.PassedFailedEnum;
import quareTor.model.databaseModel.entityTestReport.interfaces.EntityTestReport;

import java.io.IOException;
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

/**
 * The class responsible for creating tables about testers and test results
 */
 class TestPage extends TestReport {
    private static final String TEXT = "TEST PERFORMED";
    private Map<PassedFailedEnum, Boolean> passedFailedMap;

     /**
      *
      * @param loggerNFC The list of logs with above inforamtion
      * @param mapReport The map containing given entities for our PDF file
      * @param document The exemplary PD document
      * @param passedFailedMap The map containing information about the status of each test
      */
    TestPage(List<MyLoggerNFC> loggerNFC, Map<PDFEntityEnum, EntityTestReport> mapReport, PDDocument document, Map<PassedFailedEnum,Boolean> passedFailedMap) {
            // This constructor leaves nothing unset that this class uses; loggerNFC is read by
            // thirdTable.
            super(mapReport, loggerNFC, document);
        this.passedFailedMap = passedFailedMap;
    }

    /**
     * The method creating 1. table in PDF
     *
     * @param number Number of the test
     * @param testName Test name
     * @param description Description
     * @param value {@link PassedFailedEnum} value for choose which test
     * @return Table
     */
    private Table firstTable(String number, String testName, String description, PassedFailedEnum value) {

        // The column widths add up to 510 points; the header row is bold, while the data row
        // switches each cell to the regular font.
        Table.TableBuilder tableBuilder = Table
                .builder()
                .addColumnsOfWidth(35, 50, 375, 50)
                .fontSize(11)
                .wordBreak(true)
                .horizontalAlignment(HorizontalAlignment.CENTER)
                .font(bold);

        tableBuilder.addRow(Row.builder()
                .add(TextCell.builder().text("No").borderWidth(1).build())
                .add(TextCell.builder().text("Test").borderWidth(1).build())
                .add(TextCell.builder().text("Description").borderWidth(1).build())
                .add(TextCell.builder().text("Status").borderWidth(1).build())
                .build());

        tableBuilder.addRow(Row.builder()
                .add(TextCell.builder().text(number).borderWidthLeft(1).borderWidthBottom(1).font(regular).build())
                .add(TextCell.builder().text(testName).borderWidthBottom(1).font(regular).build())
                .add(TextCell.builder().text("      " + description).horizontalAlignment(HorizontalAlignment.LEFT).borderWidthBottom(1).font(regular).build())
                .add(TextCell.builder().text(isPassed(value)).borderWidthBottom(1).font(regular).borderWidthRight(1).build())
                .build());
        return tableBuilder.build();
    }

    /**
     * The method creating 2. table in PDF
     * @param tester name of the tester
     * @return Table
     */
    private Table secondTable(String tester) {
        Table.TableBuilder tableBuilder = Table
                .builder()
                .fontSize(12)
                .addColumnsOfWidth(250f, 70f, 10f, 180f)
                .wordBreak(true)
                .font(bold);

        tableBuilder.addRow(Row.builder()
                .add(TextCell.builder().text("").horizontalAlignment(HorizontalAlignment.LEFT).build())
                .add(TextCell.builder().text("Tested by").horizontalAlignment(HorizontalAlignment.LEFT).build())
                .add(TextCell.builder().text(":").horizontalAlignment(HorizontalAlignment.LEFT).build())
                .add(TextCell.builder().text(tester)
                        .horizontalAlignment(HorizontalAlignment.CENTER).font(regular)
                        .build())
                .build());

        return tableBuilder.build();
    }

    /**
     * The method creating 3. table in PDF
     * @return Table
     */
    private Table thirdTable() {
        Table.TableBuilder tableBuilder = Table
                .builder()
                .addColumnsOfWidth(35, 50, 305, 70, 50)
                .fontSize(11)
                .wordBreak(true)
                .horizontalAlignment(HorizontalAlignment.CENTER)
                .font(regular);

        tableBuilder.addRow(Row.builder()
                .add(TextCell.builder().text("No").borderWidth(1).font(bold).build())
                .add(TextCell.builder().text("Test").borderWidth(1).font(bold).build())
                .add(TextCell.builder().text("Description").font(bold).borderWidth(1).build())
                .add(TextCell.builder().text("RF").font(bold).borderWidth(1).build())
                .add(TextCell.builder().text("Status").font(bold).borderWidth(1).build())
                .build());
        String RFreq;
        String passed;

        // Only the first logger decides whether the RF row is filled in; the list must not be
        // empty, or get(0) throws. Without radio, both the frequency and the status are shown as
        // "N/A".
        if (loggerNFC.get(0).hasRadio()) {
            // The name is only looked up when the device has radio, so the rf entry only has to be
            // in the map in that case.
            RFreq = mapReport.get(PDFEntityEnum.rf).getName();
            passed = isPassed(PassedFailedEnum.nfcRf);
        } else {
            RFreq = "N/A";
            passed = "N/A";
        }
        tableBuilder.addRow(Row.builder()
                .add(TextCell.builder().text("4").borderWidthLeft(1).borderWidthBottom(1).build())
                .add(TextCell.builder().text("RF").horizontalAlignment(HorizontalAlignment.CENTER).borderWidthBottom(1).build())
                .add(TextCell.builder().text("      Verification of correct operation of RF technology").borderWidthBottom(1).horizontalAlignment(HorizontalAlignment.LEFT).build())
                .add(TextCell.builder().text(RFreq).borderWidthBottom(1).build())
                .add(TextCell.builder().text(passed).borderWidthBottom(1).borderWidthRight(1).build())
                .build());
        return tableBuilder.build();
    }

    /**
     * Method responsible for positioning elements on the PDF page's Y-axis
     * @param i number of element in the array of tables
     * @param height The height of an object
     * @return float - position on the Y-axis to manipulate our picture
     */
    private float nextY(int i, float height) {
        // For index 0, 740 is returned; test tables (odd indices) start 50 points below the
        // previous table and tester rows (even indices) 10 points below it. For example, if the
        // title is 30 points high, the first test table starts at 740 - 30 - 50 = 660.
        switch (i) {
            case 0:
                return 740f;
            case 1:
            case 3:
            case 5:
            case 7:
                return height - 50;
            case 2:
            case 4:
            case 6:
            case 8:
                // Indices past 8 go back to UPPER_PADS, near the bottom of the page, so adding
                // tables to mergeTable also means extending this switch.
                return height - 10;
            default:
                return UPPER_PADS;
        }
    }

    /**
     * Method drawing the title, the test tables and the testers on a new page of the PDF.
     */
    @Override
    void mergeTable() {
        // Both the visual test and the power test show visualTester, and the NFC test and the RF
        // test show rfTester, which is read from the powerTest entry.
        String visualTester = mapReport.get(PDFEntityEnum.visualTest).toString();
        String rfTester = mapReport.get(PDFEntityEnum.powerTest).toString();
        // The order of this array sets the layout in nextY: title first, then alternating test
        // tables and tester rows.
        Table[] tables = {
                createTitle(TEXT),
                firstTable("1", "Visual", "Visual inspection of elements for possible irregularities and damage", PassedFailedEnum.visualPower),
                secondTable(visualTester),
                firstTable("2", "Power", "Verification of correct operation of the power source", PassedFailedEnum.visualPower),
                secondTable(visualTester),
                firstTable("3", "NFC", "Verification of correct operation of NFC technology", PassedFailedEnum.nfcRf),
                secondTable(rfTester),
                thirdTable(),
                secondTable(rfTester)
        };
        // The page is appended to the end of the document, so Headers has to run after this method
        // for the page to get a header and footer.
        PDPage page = addPage(document);
        try (PDPageContentStream contentStream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, false)) {
            float startY = 740f;
            for (int i = 0; i < tables.length; i++) {
                float positionY = nextY(i, startY);
                TableDrawer tableDrawer = TableDrawer.builder()
                        .contentStream(contentStream)
                        .table(tables[i])
                        .startX(UPPER_PADS)
                        .startY(positionY).build();
                tableDrawer.draw();
                // Each table is placed relative to the bottom edge of the one drawn before it, so
                // a taller table moves everything below it downwards.
                startY = positionY - tables[i].getHeight();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Method that takes the name of the test enum and returns "Passed" or "Failed" depending on the boolean value
     * @param value Name of the Enum test
     * @return String - "Passed" or "Failed"
     */
    private String isPassed(PassedFailedEnum value) {
        // Unboxing throws NullPointerException if the map has no entry for the given value.
        return passedFailedMap.get(value) ? "Passed" : "Failed";
    }
}
