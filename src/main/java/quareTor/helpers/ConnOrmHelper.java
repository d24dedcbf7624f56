/*
 * Creates DAOs for entity classes known only at run time, and reads the report lookup lists from
 * ConnOrm's DAOs, each list sorted by name ignoring case.
 */
package quareTor.helpers;

import quareTor.model.databaseModel.entityTestReport.OrderEntityReportDb;
import quareTor.model.databaseModel.entityTestReport.UserQuareTor;
import quareTor.model.databaseModel.entityTestReport.device.EutReportDb;
import quareTor.model.databaseModel.entityTestReport.device.interfaces.ReportDevice;
import quareTor.model.databaseModel.entityTestReport.interfaces.EntityTestReport;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.List;

public class ConnOrmHelper {
    /**
     * Builds a DAO on ConnOrm's shared source for the class that entity.returnGetClass gives. A
     * SQLException is printed and null returned, so callers must check for null.
     */
    public Dao<EntityTestReport, Integer> returnDaoEntity(EntityTestReport entity) {
        try {
            return DaoManager.createDao(ConnOrm.getConnectionSource(), entity.returnGetClass());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same as returnDaoEntity above: returns null if the DAO cannot be
     * created.
     */
    public Dao<ReportDevice, Integer> returnDaoReportDevice(ReportDevice entity) {
        try {
            return DaoManager.createDao(ConnOrm.getConnectionSource(), entity.returnGetClass());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    public List<OrderEntityReportDb> getOrderEntityList() throws SQLException {
        List<OrderEntityReportDb> orderEntities = ConnOrm.getDaoOrderEntityReport().queryBuilder().query();
        // Sorting happens in memory after the query, in place on the returned list. Every name
        // must be non-null for compareToIgnoreCase.
        orderEntities.sort((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));

        return orderEntities;
    }

    public List<EutReportDb> getEutList() throws SQLException {
        List<EutReportDb> euts = ConnOrm.getDaoEutReport().queryBuilder().query();
        euts.sort((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));

        return euts;
    }

    public List<UserQuareTor> getUserList() throws SQLException {
        // Only the roles user and user_tester are selected, so admin and user_standard accounts
        // are left out. This DAO exists only in MySQL registration mode.
        List<UserQuareTor> users = ConnOrm.getDaoTestUserReport()
                .queryBuilder().where()
                .eq("user_role", "user").or().eq("user_role", "user_tester")
                .query();

        users.sort((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));

        return users;
    }
}
