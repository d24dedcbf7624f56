/*
 * Maps rows of the change_password table through ORMLite, each tying a UserQuareTor to a code
 * string and a date. builder() returns a Builder whose build() copies the user and code and stamps
 * the date with the current time, while rows read from the table carry their stored date.
 * getDateLong needs one of those two paths, because the date is null on an object made with the
 * implicit public constructor.
 */
package quareTor.model.databaseModel;

import quareTor.model.databaseModel.entityTestReport.UserQuareTor;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "change_password")
public class ChangePasswordDb {

    @DatabaseField(generatedId = true, columnName = "id")
    private int id;

    /**
     * Only the user's id is stored in user_id. foreignAutoRefresh loads the rest of the user when
     * a row is read, and foreignAutoCreate inserts the user first if its id is still unset when
     * this row is created.
     */
    @DatabaseField(columnName = "user_id", foreignAutoCreate = true, foreignAutoRefresh = true, foreign = true)
    private UserQuareTor userQuareTor;

    @DatabaseField(columnName = "password_code", dataType = DataType.STRING)
    private String passwordCode;

    @DatabaseField(columnName = "date_code", dataType = DataType.DATE)
    private Date date;

    public UserQuareTor getUserQuareTor() {
        return userQuareTor;
    }

    public String getPasswordCode() {
        return passwordCode;
    }

    public void setUserQuareTor(UserQuareTor userQuareTor) {
        this.userQuareTor = userQuareTor;
    }

    public void setPasswordCode(String passwordCode) {
        this.passwordCode = passwordCode;
    }

    public long getDateLong() {
        return date.getTime();
    }



    public static final class Builder {
        private UserQuareTor userQuareTor;
        private String passwordCode;

        public Builder setUserQuareTor(UserQuareTor val) {
            userQuareTor = val;
            return this;
        }

        public Builder setPasswordCode(String val) {
            passwordCode = val;
            return this;
        }

        public ChangePasswordDb build() {
            ChangePasswordDb changePasswordDb = new ChangePasswordDb();
            changePasswordDb.date = new Date();
            changePasswordDb.userQuareTor = userQuareTor;
            changePasswordDb.passwordCode = passwordCode;
            return changePasswordDb;
        }
    }

    public static Builder builder() {
        return new Builder();
    }
}
