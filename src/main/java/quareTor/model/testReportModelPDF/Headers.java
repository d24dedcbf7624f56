/*
 * Stamps every page that already exists in the document with a header, a footer and a barcode,
 * each drawn as an easytable table. mergeTable builds the logo, the footer table and the barcode
 * table once. It then walks the pages in order, rebuilding only the header with the current page
 * number, and hands the three tables to headerAndFooterForEachPage. That method appends them to
 * the page's content without erasing it. The page count is read when mergeTable starts, so this
 * must run after all body pages have been added.
 */
package quareTor.model.testReportModelPDF;

import quareTor.helpers.enums.testReportEnum.PDFEntityEnum;
import quareTor.model.databaseModel.TestReportDb;
import quareTor.model.databaseModel.entityTestReport.interfaces.EntityTestReport;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.krysalis.barcode4j.HumanReadablePlacement;
import org.krysalis.barcode4j.impl.code128.Code128Bean;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;
import org.krysalis.barcode4j.tools.UnitConv;
import org.vandeseer.easytable.TableDrawer;
import org.vandeseer.easytable.settings.HorizontalAlignment;
import org.vandeseer.easytable.settings.VerticalAlignment;
import org.vandeseer.easytable.structure.Row;
import org.vandeseer.easytable.structure.Table;
import org.vandeseer.easytable.structure.cell.ImageCell;
import org.vandeseer.easytable.structure.cell.TextCell;

/**
 * The class responsible for creating the header and footer of the PDF file
 */
class Headers extends TestReport {
    /**
     * Report record whose report number feeds both the header text and the barcode payload.
     */
    private TestReportDb testReportDb;
    /**
     * Uses the two-argument base constructor, so loggerNFC stays unset; no method here reads it.
     */
    Headers(PDDocument document, Map<PDFEntityEnum, EntityTestReport> mapReport, TestReportDb testReportDb) {
        super(document, mapReport);
        this.testReportDb = testReportDb;
    }

    /**
     * Method loading from resources the logo image that will be used in the header
     * @return {@link PDImageXObject} - The logo image
     * @throws IOException
     */
    private PDImageXObject createBlulogLogo() throws IOException {
        // requireNonNull turns a missing classpath resource into an immediate
        // NullPointerException. The stream is read fully into memory so the image can be built
        // from bytes.
        byte[] blulogBytes = IOUtils.toByteArray(Objects.requireNonNull(Headers.class.getClassLoader().getResourceAsStream("images" + "/blulog.png")));
        return PDImageXObject.createFromByteArray(document, blulogBytes, "blulog");
    }

    /**
     * Method creating a header of our PDF file
     * @param blulogImage The logo image
     * @return {@link Table} - Objects of a table a header of the PDF file
     */
    private Table createHeader(PDImageXObject blulogImage, int numberOfPages, int index) {
        // Eight columns totalling 543 points (100+200+90+10+45+33+45+20). The first row fills them
        // as 1+1+1+1+colSpan 4. The second row needs only six cells because its first two columns
        // are still taken by the rowSpan 2 cells above.
        Table.TableBuilder tableBuilder = Table
                .builder()
                .addColumnsOfWidth(100,200,90,10,45,33,45,20)
                .fontSize(11)
                .font(regular)
                .wordBreak(true);

        // The logo and an empty spacer cell both span two rows, and the report number spans the
        // last four columns.
        tableBuilder.addRow(Row.builder().add(ImageCell.builder()
                        .verticalAlignment(VerticalAlignment.MIDDLE)
                        .image(blulogImage).rowSpan(2)
                        .build())
                .add(TextCell.builder().text("").rowSpan(2).build())
                .add(TextCell.builder().text("Test Report No.").build())
                .add(TextCell.builder().text(":").build())
                .add(TextCell.builder().text(testReportDb.getReportNo()).colSpan(4).build())
                .build());

        // With index 3 and 7 pages this row reads "Page : 3 of 7"; the left, center and right
        // alignments pull the three pieces together.
        tableBuilder.addRow(Row.builder()
                .add(TextCell.builder().text("Page").build())
                .add(TextCell.builder().text(":").build())
                .add(TextCell.builder().text(String.valueOf(index)).horizontalAlignment(HorizontalAlignment.LEFT).build())
                .add(TextCell.builder().text("of").horizontalAlignment(HorizontalAlignment.CENTER).build())
                .add(TextCell.builder().text(String.valueOf(numberOfPages)).horizontalAlignment(HorizontalAlignment.RIGHT).build())
                .add(TextCell.builder().text("").build())
                .build());

        return tableBuilder.build();
    }

    /**
     * Puts the barcode bitmap in a single 125-point column so the drawer can place it like the
     * other tables.
     */
    private Table createBarcodeTable() throws IOException {
        BufferedImage awtImage = createBarcode();
        // LosslessFactory encodes the bitmap losslessly, so the one-bit bars keep hard edges.
        PDImageXObject image = LosslessFactory.createFromImage(document, awtImage);
        Table.TableBuilder tableBuilder = Table.builder()
                .addColumnsOfWidth(125)
                .fontSize(20);

        tableBuilder.addRow(Row.builder().add(ImageCell.builder().image(image)
                        .verticalAlignment(VerticalAlignment.MIDDLE)
                        .horizontalAlignment(HorizontalAlignment.LEFT)
                        .scale(1)
                        .build())
                .build());
        return tableBuilder.build();
    }

    /**
     * Method returning barcode as BufferedImage
     *
     * @return {@link BufferedImage} - The barcode image
     */
    private BufferedImage createBarcode() {
        Code128Bean bean = new Code128Bean();
        final int dpi = 150;
        // Sets each narrow bar to two pixels at 150 dpi: 2/150 inch is about 0.0133 inch, or about
        // 0.339 mm after in2mm.
        bean.setModuleWidth(UnitConv.in2mm(2.0f / ((float) dpi)));
        // Without a quiet zone the bitmap starts and ends at the bars, so the left-aligned cell
        // puts the first bar at its edge.
        bean.doQuietZone(false);
        bean.setBarHeight(15);
        // Renders a 1-bit black-and-white image at the same 150 dpi, with no antialiasing and no
        // rotation.
        BitmapCanvasProvider canvas = new BitmapCanvasProvider(dpi, BufferedImage.TYPE_BYTE_BINARY, false, 0);
        // Hides the human-readable digits, since the header already prints the report number as
        // text.
        bean.setMsgPosition(HumanReadablePlacement.HRP_NONE);
        // Encodes the report number as Code 128; the bitmap's width grows with the length of the
        // number.
        bean.generateBarcode(canvas, testReportDb.getReportNo());
        canvas.getBufferedImage();
        return canvas.getBufferedImage();
    }

    /**
     * Method that draw three tables, tables display header and footer of our PDF file.
     * @param page    An actual page that will be the header and footer.
     * @param tables  three different tables, tables[0] = header, tables[1] = footer, tables[2] = barcode
     */
    private void headerAndFooterForEachPage(PDPage page, Table[] tables) {
        float startY = UPPER_PADS;
        float startX = UPPER_PADS;
        int i = 0;
        // APPEND adds a new content stream after the page's existing one, so these tables are
        // drawn over the body instead of replacing it; false turns off compression.
        try (PDPageContentStream contentStream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, false)) {

            // i is incremented together with j, so each pass draws the table whose slot matches
            // the position chosen by the switch.
            for (int j = 0; j < tables.length; j++) {
                switch (j) {
                    case 0:
                        // PDF y grows upward from the bottom, so 805 sits about 37 points below
                        // the top edge of an A4 page (841.89 high).
                        startY = 805f;
                        startX = UPPER_PADS;
                        break;
                    case 1:
                        // Footer rows are laid out downward from y = 90, near the bottom margin.
                        startY = 90;
                        startX = UPPER_PADS;
                        break;
                    case 2:
                        // The barcode sits just under the header's top, on the right: 440 + 125 =
                        // 565 stays inside the 595-point page width.
                        startY = 775f;
                        startX = 440f;
                        break;
                    default:
                        break;
                }
                TableDrawer tableDrawer = TableDrawer.builder()
                        .contentStream(contentStream)
                        .table(tables[i])
                        .startX(startX)
                        .startY(startY).build();
                tableDrawer.draw();
                i++;
            }

        } catch (IOException e) {
            // The exception is printed and swallowed, so mergeTable carries on with the next page.
            e.printStackTrace();
        }
    }

    /**
     * Method creating a footer of our PDF file
     * @return {@link Table} - Objects of a table footer of our PDF file
     */
    private Table createFooter() {
        // Seven columns totalling 515 points (130+55+15+140+60+15+100); every row below supplies
        // exactly seven cells.
        Table.TableBuilder tableBuilder = Table
                .builder()
                .addColumnsOfWidth(130, 55, 15, 140, 60, 15, 100)
                .fontSize(11)
                .font(regular)
                .verticalAlignment(VerticalAlignment.TOP)
                .horizontalAlignment(HorizontalAlignment.LEFT)
                .wordBreak(true);

        // Each row pairs an address line on the left with two label-colon-value groups.
        tableBuilder.addRow(Row.builder()
                .add(TextCell.builder().text("Example Company").build())
                .add(TextCell.builder().text("website").build())
                .add(TextCell.builder().text(":").build())
                .add(TextCell.builder().text("www.company.example").build())
                .add(TextCell.builder().text("VAT EU").build())
                .add(TextCell.builder().text(":").build())
                .add(TextCell.builder().text("PL0000000000").build())
                .build());

        tableBuilder.addRow(Row.builder()
                .add(TextCell.builder().text("Example Street 1").build())
                .add(TextCell.builder().text("email").build())
                .add(TextCell.builder().text(":").build())
                .add(TextCell.builder().text("info@company.example").build())
                .add(TextCell.builder().text("REGON").build())
                .add(TextCell.builder().text(":").build())
                .add(TextCell.builder().text("000000000 ").build())
                .build());

        // Empty strings keep this row at seven cells where there is no label to show.
        tableBuilder.addRow(Row.builder()
                .add(TextCell.builder().text("00-000 Example City").build())
                .add(TextCell.builder().text("").build())
                .add(TextCell.builder().text("").build())
                .add(TextCell.builder().text("").build())
                .add(TextCell.builder().text("KRS").build())
                .add(TextCell.builder().text(":").build())
                .add(TextCell.builder().text("0000000000 ").build())
                .build());

        // Only the first column carries text; the other six cells just fill out the grid.
        tableBuilder.addRow(Row.builder()
                .add(TextCell.builder().text("Poland").build())
                .add(TextCell.builder().text("").build())
                .add(TextCell.builder().text("").build())
                .add(TextCell.builder().text("").build())
                .add(TextCell.builder().text("").build())
                .add(TextCell.builder().text("").build())
                .add(TextCell.builder().text("").build())
                .build());

        return tableBuilder.build();
    }

    /**
     * Method drawing the header, footer and barcode on every page of the document
     */
    @Override
    void mergeTable() {
        // The footer and barcode do not change between pages, so one instance of each is shared by
        // every page.
        try {
            int page = 0;
            // Read once: pages added after this call get no header, and they are not counted in
            // the "of N" total.
            int numberOfPages = document.getNumberOfPages();
            Table[] tables = new Table[3];
            PDImageXObject blulogImage = createBlulogLogo();
            tables[1] = createFooter();
            tables[2] = createBarcodeTable();
           while (page < numberOfPages) {
                // page is zero-based for getPage, but the header shows page + 1, so the second
                // page (page = 1) reads "Page : 2 of N".
                tables[0] = createHeader(blulogImage, numberOfPages, page + 1);
                headerAndFooterForEachPage(document.getPage(page), tables);
                page++;
            }
        } catch (IOException e) {
            // A failure while loading the logo or building the barcode stops processing before any
            // page is stamped, and it is only printed.
            e.printStackTrace();
        }

    }
}
