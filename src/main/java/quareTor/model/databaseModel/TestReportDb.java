/*
 * Builds and persists a test-report record whose report and reference numbers encode today's date,
 * the creating user's unique id and a two-character daily sequence. The user constructor runs
 * create(), which formats the date, loads the highest-id report, derives the next sequence from it
 * in setNumbers and then assembles both numbers. These steps pass state through instance fields,
 * so their order matters. The no-argument constructor is for ORMLite, which fills only the
 * annotated columns, while saveReportInfoDb inserts a report and holds the table at a fixed size.
 */
package quareTor.model.databaseModel;

import quareTor.helpers.ConnOrm;
import quareTor.model.databaseModel.entityTestReport.UserQuareTor;
import quareTor.model.databaseModel.entityTestReport.interfaces.EntityTestReport;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDateTime;

@DatabaseTable(tableName = "test_reports")
public class TestReportDb {
    //region NUMBERING FIELDS
    private static final String BL_TR = "BLTR";
    /**
     * Together with BL_TR, this is the prefix placed before the shared date, user id and sequence.
     * Only the prefix differs between the reference number and the report number.
     */
    private static final String BL = "BL/T";
    //endregion

    //region ADDITIONALS FIELDS
    private String actualStringDate;
    /**
     * Not a column. It holds the newest stored report only while numbering, and stays null when
     * the table is empty or the query fails.
     */
    private TestReportDb lastReportFromDb;
    private String dayOfMonth;
    private String monthValue;
    private String year;
    private String uniqueUserID;
    //endregion

    //region DATABASE FIELDS
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;
    @DatabaseField(columnName = "report_no", dataType = DataType.STRING, canBeNull = false)
    private String reportNo;
    @DatabaseField(columnName = "reference_no", dataType = DataType.STRING, canBeNull = false)
    private String referenceNo;
    /**
     * Text in year-month-day form. setNumbers compares it to the last report's value by string
     * equality, so the padding done in create() must stay identical.
     */
    @DatabaseField(columnName = "date", dataType = DataType.STRING, canBeNull = false)
    private String dateString;
    @DatabaseField(columnName = "user_create", dataType = DataType.STRING, canBeNull = false)
    private String createByUser;
    @DatabaseField(columnName = "order_entity", dataType = DataType.STRING, canBeNull = false)
    private String orderEntity;
    /**
     * firstNo and secondNo are character codes of the two sequence characters. Storing them lets
     * the next report on the same day continue from them.
     */
    @DatabaseField(columnName = "first_no", dataType = DataType.BYTE, canBeNull = false)
    private byte firstNo;
    @DatabaseField(columnName = "second_no", dataType = DataType.BYTE, canBeNull = false)
    private byte secondNo;
    //endregion

    /**
     * This is used by ormLite to create TestReport object.
     */
    public TestReportDb() {
    }

    /**
     * Expects a UserQuareTor; any other EntityTestReport fails the cast with ClassCastException.
     * Creating the object also queries the database for the last report.
     */
    public TestReportDb(EntityTestReport testReport, String orderEntity) {
        this.orderEntity = orderEntity;
        this.createByUser = testReport.toString();
        // The unique id goes into both numbers exactly as stored on the user object, and
        // createByUser keeps the user's toString display text.
        this.uniqueUserID = ((UserQuareTor) testReport).getUniqueId();
        create();
    }

    //region CREATE METHODS
    private void create() {
        LocalDateTime localDateTime = LocalDateTime.now();
        String dayOfMonth = String.valueOf(localDateTime.getDayOfMonth());
        // Pads to two digits, e.g. day 5 becomes "05", so the date string and both numbers have a
        // fixed width.
        this.dayOfMonth = dayOfMonth.length() == 1 ? "0" + dayOfMonth : dayOfMonth;
        String monthValue = String.valueOf(localDateTime.getMonthValue());
        this.monthValue = monthValue.length() == 1 ? "0" + monthValue : monthValue;
        this.year = String.valueOf(localDateTime.getYear());
        this.actualStringDate = year + "-" + this.monthValue + "-" + this.dayOfMonth;
        this.dateString = actualStringDate;
        // Must run before setNumbers, which reads lastReportFromDb. setNumbers in turn must run
        // before the number strings are built from firstNo and secondNo.
        getLastReport();
        setNumbers();
        createReportAndReference();
    }

    private void createReportAndReference() {
        // The bytes are character codes, so the casts yield the characters themselves, e.g. 48 and
        // 49 become '0' and '1'.
        final char firstDayNumber = (char) firstNo;
        final char secondDayNumber = (char) secondNo;
        // Splits the date back into the parts create() already stored, so the fields match
        // actualStringDate exactly.
        String[] date = actualStringDate.split("-");
        year = date[0];
        monthValue = date[1];
        dayOfMonth = date[2];
        createReportNo(firstDayNumber, secondDayNumber);
        createReferenceNo(firstDayNumber, secondDayNumber);
    }

    private void createReportNo(char firstDayNumber, char secondDayNumber) {
        // Example: with sequence '0','1' the result is BLTR, the eight date digits, a slash, the
        // user id, a slash and "01".
        this.reportNo = BL_TR + year + monthValue + dayOfMonth + "/" + uniqueUserID + "/" + firstDayNumber + secondDayNumber;
    }

    private void createReferenceNo(char firstDayNumber, char secondDayNumber) {
        this.referenceNo = BL + year + monthValue + dayOfMonth + "/" + uniqueUserID + "/" + firstDayNumber + secondDayNumber;
    }

    /**
     * The sequence restarts at "01" when there is no previous report or the previous one carries
     * another date. Otherwise the second character advances, and when it wraps back to '0' the
     * first one advances too. Example: last "09" gives "0A", and last "0Z" gives "10".
     */
    private void setNumbers() {
        if (lastReportFromDb != null) {
            if (!actualStringDate.equals(lastReportFromDb.dateString)) {
                firstNo = 48;
                secondNo = 49;
            } else {
                firstNo = lastReportFromDb.firstNo;
                secondNo = lastReportFromDb.secondNo;
                secondNo = returnASCII(secondNo);
                if (secondNo == 48) {
                    firstNo = returnASCII(firstNo);
                }
            }
        } else {
            firstNo = 48;
            secondNo = 49;
        }
    }

    /**
     * Steps a character code through digits and then letters. Codes below 57 add one, 57 jumps to
     * 65, 58 to 89 add one, and 90 or above wraps to 48.
     */
    private byte returnASCII(byte value) {
        if (value == 57) {
            return 65;
        } else if (value < 57) {
            value++;
            return value;
        } else if (value < 90) {
            value++;
            return value;
        } else {
            return 48;
        }
    }
    //endregion

    //region DATABASE METHODS
    private void getLastReport() {
        try {
            // Orders by id descending, so queryForFirst returns the most recently inserted report.
            // A SQLException is only printed, which leaves the field null and makes the sequence
            // restart at "01".
            lastReportFromDb = ConnOrm.getDaoTestReport().queryBuilder().orderBy("id", false).queryForFirst();
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
    }
    //endregion

    //region GETTERS
    public String getReportNo() {
        return reportNo;
    }

    public String getReferenceNo() {
        return referenceNo;
    }

    /**
     * Saves the given report rather than this one. The table is capped at 2500 rows: at the cap
     * the first row returned is deleted before the insert. A database error is thrown on as an
     * IOException, so the caller does not report the report as saved.
     */
    public void saveReportInfoDb(TestReportDb reportDb) throws IOException {
        try {
            long count = ConnOrm.getDaoTestReport().queryBuilder().countOf();
            if (count == 2500) {
                ConnOrm.getDaoTestReport().delete(ConnOrm.getDaoTestReport().queryBuilder().queryForFirst());
                // Resets the table's auto-increment counter after the deletion; the MySQL
                // statement runs as raw SQL.
                ConnOrm.getDaoTestReport().executeRaw("ALTER TABLE test_reports AUTO_INCREMENT = 1;");
            }
            ConnOrm.getDaoTestReport().create(reportDb);
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    public String getDateString() {
        return dateString;
    }

    public String getCreateByUser() {
        return createByUser;
    }

    public String getOrderEntity() {
        return orderEntity;
    }
    //endregion
}
