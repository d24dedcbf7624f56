/*
 * Assembles a PDF test report from an entity map, a logger list and pass/fail flags. The
 * constructor stores all three, and create builds a report record, then hands the shared
 * PDDocument to four page builders in turn before saving it to the given file. The verdict text
 * for the first page is derived from two of the flags. validate lets a caller check beforehand
 * that every mapped entity exists and has a name; create does not run that check itself.
 */
package quareTor.model.testReportModelPDF;

import quareTor.MyLoggerNFC;
import quareTor.helpers.enums.testReportEnum.PDFEntityEnum;
import quareTor.helpers.enums.testReportEnum.PassedFailedEnum;
import quareTor.model.databaseModel.TestReportDb;
import quareTor.model.databaseModel.entityTestReport.interfaces.EntityTestReport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;

public class CreatorTestReport {

    private File file;

    private List<MyLoggerNFC> loggerNFC;

    private Map<PDFEntityEnum, EntityTestReport> mapReport;

    private Map<PassedFailedEnum, Boolean> passedFailedMap;

    public CreatorTestReport (Map<PDFEntityEnum, EntityTestReport> mapReport, List<MyLoggerNFC> loggerNFC,
                              Map<PassedFailedEnum, Boolean> passedFailedMap) {
        this.mapReport  = mapReport;
        this.passedFailedMap = passedFailedMap;
        this.loggerNFC = loggerNFC;
    }


        /**
         * Builds the record from the user entity and the order name, then calls each builder's
         * mergeTable in list order, so their pages follow that order; the document is saved and
         * closed only after all four have run, and the record is returned to the caller.
         */
        public TestReportDb create(File file) throws IOException {

        TestReportDb testReportDb = new TestReportDb(mapReport.get(PDFEntityEnum.user),
                mapReport.get(PDFEntityEnum.order).getName());

        PDDocument pdDocument = new PDDocument();

        List<TestReport> tables = new ArrayList<>();
        tables.add(new FirstPage(loggerNFC, mapReport, pdDocument, testReportDb, isPassed()));
        tables.add(new EutPage(loggerNFC, pdDocument));
        tables.add(new TestPage(loggerNFC, mapReport, pdDocument, passedFailedMap));
        tables.add(new Headers( pdDocument, mapReport, testReportDb));

        tables.forEach(TestReport::mergeTable);

        pdDocument.save(file);
        pdDocument.close();

        return testReportDb;


    }

    /**
     * Returns false on the first null entry or entry with a null name; an empty map returns true.
     */
    public boolean validate() {

        for(PDFEntityEnum pdfEntityEnum : mapReport.keySet()) {
            EntityTestReport entityTestReport = mapReport.get(pdfEntityEnum);
            if(entityTestReport == null || entityTestReport.getName() == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Yields "Passed" only when both visualPower and nfcRf are true, otherwise "Failed"; both keys
     * must be present, since unboxing an absent Boolean throws NullPointerException.
     */
    private String isPassed() {
        return (passedFailedMap.get(PassedFailedEnum.visualPower) && passedFailedMap.get(PassedFailedEnum.nfcRf)) ? "Passed" : "Failed";
    }


}
