/*
 * Reads and writes profiles and their named fields through the ORM DAOs. Profiles are matched by
 * name when deleted, while fields are matched by the profiles_id column, alone or together with
 * the field name. addProfile, deleteProfile, deleteProfileFields and updateProfileFields print a
 * SQLException and carry on; the other methods let exceptions reach the caller.
 */
package quareTor.model;

import quareTor.helpers.ConnOrm;
import quareTor.helpers.Profile;
import quareTor.helpers.ProfileField;
import quareTor.model.databaseModel.ProfilesDb;
import quareTor.model.databaseModel.ProfilesFieldDb;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class profileModel {

    /**
     * Ends the whole process with status 1 when no connection source has been set up.
     */
    public profileModel() {
        if (ConnOrm.getConnectionSource() == null) {
            System.exit(1);
        }
    }

    /**
     * save profile to db
     */
    public boolean addProfile(Profile profile) {
        // Returns true only when the DAO reports that a new row was created; a SQLException leaves
        // false.
        boolean isCreated = false;
        try {
            isCreated = ConnOrm.getDaoProfiles().createOrUpdate(new ProfilesDb(profile.getName())).isCreated();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return isCreated;
    }

    public ArrayList<Profile> getAllProfiles() throws SQLException, Exception {

        ArrayList<Profile> result = new ArrayList<>();

        List<ProfilesDb> profileList = ConnOrm.getDaoProfiles().queryBuilder().query();
        Profile profile;
        ProfileField profileField;
        ArrayList<ProfileField> fields;

        // Each profile gets its own fields list, filled by walking its related field rows; each
        // field's profile id is read from that field's parent row.
        for (ProfilesDb next : profileList) {
            fields = new ArrayList<>();
                CloseableIterator<ProfilesFieldDb> closeableIterator = next.getProfilesFieldDbs().closeableIterator();
                while (closeableIterator.hasNext()) {
                    profileField = new ProfileField();
                    ProfilesFieldDb field = closeableIterator.next();
                    profileField.setStructureName(field.getStructureName());
                    profileField.setName(field.getName());
                    profileField.setProfilesId(field.getProfilesDb().getId());

                    fields.add(profileField);
                }
                profile = new Profile();
                profile.setId(next.getId());
                profile.setName(next.getName());
                profile.setFields(fields);
                result.add(profile);
        }

        return result;
    }

    public boolean deleteProfile(Profile profile) {
        DeleteBuilder<ProfilesDb, Integer> deleteBuilder;
        // Stays 0 on a SQLException, so the method then returns false without touching the fields.
        int delete = 0;
        try {
            deleteBuilder = ConnOrm.getDaoProfiles().deleteBuilder();
            // Every profile row with this name is removed, but the fields are then deleted only
            // for the given profile's id.
            deleteBuilder.where().eq("name", profile.getName());
            delete = deleteBuilder.delete();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        // The fields go with a deleted profile; a profile without fields counts as deleted too.
        return delete > 0 && (deleteProfileFields(profile) || profile.getFields().isEmpty());
    }

    /**
     * The returned fields carry only the name and structure name of each row.
     */
    public List<ProfileField> getAllFieldsForProfile(Integer profiles_id) throws SQLException, Exception {
        List<ProfileField> list = new ArrayList<>();
        List<ProfilesFieldDb> profileFields = ConnOrm.getDaoProfilesField().query(ConnOrm.getDaoProfilesField().queryBuilder().where().eq("profiles_id", profiles_id).prepare());
        for (ProfilesFieldDb next : profileFields) {
            list.add(new ProfileField(next.getName(), next.getStructureName()));
        }
        return list;
    }

    /**
     * save profile field to db
     */
    public boolean addProfileField(ProfileField profileField) throws SQLException, Exception {
        ProfilesFieldDb p = new ProfilesFieldDb();
        // The parent profile is looked up by the field's profile id before the field is saved, so
        // the new row links to that parent.
        ProfilesDb profile = ConnOrm.getDaoProfiles().queryBuilder().where().eq("id", profileField.getProfilesId()).queryForFirst();

        p.setName(profileField.getName());
        p.setStructureName(profileField.getStructureName());
        p.setProfilesDb(profile);
        ConnOrm.getDaoProfilesField().createOrUpdate(p);
        // The parent is saved and reloaded after the field is stored, so it matches the database.
        // Returns true whenever no exception was thrown.
        ConnOrm.getDaoProfiles().createOrUpdate(profile);
        ConnOrm.getDaoProfiles().refresh(profile);
        return true;
    }

    /**
     * delete all profile fields for given profile
     */
    public boolean deleteProfileFields(Profile profile) {
        // Removes every field row of the profile's id. Returns true when at least one row was
        // removed, and false when none was or on error.
        int delete = 0;
        try {
            DeleteBuilder<ProfilesFieldDb, Integer> deleteBuilder = ConnOrm.getDaoProfilesField().deleteBuilder();
            deleteBuilder.where().eq("profiles_id", profile.getId());
            delete = deleteBuilder.delete();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return delete > 0;
    }

    /**
     * delete profile field in profile for given name and profile id
     *
     * @param name deleting profile field
     * @param profiles_id belonging to profile
     */
    public boolean deleteOneProfileFields(String name, int profiles_id) throws Exception {
        // Removes only the field with this name in this profile; returns false when no row
        // matched.
        DeleteBuilder<ProfilesFieldDb, Integer> deleteBuilder = ConnOrm.getDaoProfilesField().deleteBuilder();
        deleteBuilder.where().eq("name", name).and().eq("profiles_id", profiles_id);
        int delete = deleteBuilder.delete();
        return delete > 0;
    }

    public void updateProfileFields(ProfileField pf) {
        try {
            // The row must exist: a null result makes the next line throw NullPointerException,
            // which the SQLException catch does not handle. Only the structure name is changed.
            ProfilesFieldDb profileFieldsDb = ConnOrm.getDaoProfilesField().queryBuilder().where().eq("name", pf.getName()).and().eq("profiles_id", pf.getProfilesId()).queryForFirst();
            profileFieldsDb.setStructureName(pf.getStructureName());
            ConnOrm.getDaoProfilesField().update(profileFieldsDb);
            ConnOrm.getDaoProfilesField().refresh(profileFieldsDb);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
