package quareTor.model.testReportModelPDF;

import quareTor.MyLoggerNFC;
import quareTor.helpers.enums.testReportEnum.PDFEntityEnum;
import quareTor.model.databaseModel.entityTestReport.interfaces.EntityTestReport;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.vandeseer.easytable.settings.HorizontalAlignment;
import org.vandeseer.easytable.settings.VerticalAlignment;
import org.vandeseer.easytable.structure.Row;
import org.vandeseer.easytable.structure.Table;
import org.vandeseer.easytable.structure.cell.TextCell;

/**
 * The class containing the basic information regarding the created PDF file.
 * This class is abstract because some of its methods must be overwritten by subclasses inheriting this class
 */
abstract class TestReport {


    protected static final float UPPER_PADS = 40f;
    /**
     * 759.44 is 90% of the A4 page height (841.89 * 0.9).
     */
    static final float START_Y = 759.44f;
    /**
     * This is the A4 width in points; PDRectangle.A4 uses the same size.
     */
    private static final float WIDTH_PAGE = 595.27563f;
    private static final float HEIGHT_PAGE = 841.8898f;
    static final float PADDING = 40f;
    /**
     * These fields are set while the object is being constructed, before the constructor bodies
     * run; a font that fails to load is left null.
     */
    protected final PDFont bold = createFont("OpenSans-Bold.ttf");
    final PDFont regular = createFont("OpenSans-Regular.ttf");
    protected final PDFont extraBold = createFont("OpenSans-ExtraBold.ttf");
    protected List<MyLoggerNFC> loggerNFC;
    Map<PDFEntityEnum, EntityTestReport> mapReport;
    protected PDDocument document;

    TestReport(Map<PDFEntityEnum, EntityTestReport> mapReport, List<MyLoggerNFC> loggerNFC, PDDocument document) {
        this.loggerNFC = loggerNFC;
        this.mapReport = mapReport;
        this.document = document;
    }

    TestReport(PDDocument document, Map<PDFEntityEnum, EntityTestReport> mapReport) {
        this.document = document;
        this.mapReport = mapReport;
    }

    TestReport(List<MyLoggerNFC> loggerNFC, PDDocument document) {
        this.loggerNFC = loggerNFC;
        this.document = document;
    }

    /**
     * Method responsible for creating a new A4 page and adding it to the given document
     *
     * @param document - The PDF document to which the page will be added
     * @return {@link PDPage} The added page
     */
    PDPage addPage(PDDocument document) {
        PDPage page = new PDPage(PDRectangle.A4);
        document.addPage(page);
        return page;
    }

    /**
     * A method responsible for creating a font object
     *
     * @param font The font to be used in the PDF file
     * @return {@link PDFont} The font object
     */
    private PDFont createFont(String font) {
        // Each font is loaded into a separate document that is never closed, and not into the
        // document the report is written to.
        PDDocument document = new PDDocument();
        try {
            // If the resource is missing, the stream is null and the load fails instead of
            // returning a font.
            InputStream fontStream = getClass().getClassLoader().getResourceAsStream("font/" + font);
            return PDType0Font.load(document, fontStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Method to create a title in a PDF file
     *
     * @param text for the title
     * @return {@link Table} Table as title
     */
    Table createTitle(String text) {
        Table.TableBuilder tableBuilder = Table
                .builder()
                .addColumnsOfWidth(WIDTH_PAGE - PADDING * 2)
                .fontSize(20)
                .font(bold)
                .verticalAlignment(VerticalAlignment.MIDDLE)
                .horizontalAlignment(HorizontalAlignment.CENTER)
                .wordBreak(true);
        tableBuilder.addRow(Row.builder().add(TextCell.builder().text(text).build()).build());
        return tableBuilder.build();
    }

    /**
     * The abstract method responsible for merging tables with data stored in PDF files
     */
    abstract void mergeTable();
}
