/*
 * Keeps nine SQLite tables in one database file and fills them through typed insert and update
 * methods. Each typed method passes a table name, a column-name array and its arguments, in the
 * same order, to two shared private helpers. contentValues pairs names with values by position and
 * stores each value as text. insert adds a row and reports whether SQLite accepted it, while
 * update rewrites the listed columns of the row matched on the array's first column. CustomQuery
 * and getTableData run caller-written SQL for whatever the typed methods don't cover, including
 * every access to session_data.
 */
package com.example.dynaformsv1;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local database, rfiq.db, that the login screen syncs the profile's data into.
 * Each update changes the row keyed by its first argument.
 */
public class DBHelper extends SQLiteOpenHelper
{
    public static final String DATABASE_NAME = "rfiq.db";
    /**
     * SQLiteOpenHelper calls onCreate only when the file does not exist yet, and calls onUpgrade
     * only when this number is higher than the one stored in the file, so a schema change in
     * onCreate reaches existing installs only through a raised version.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Names are in the exact order of insertForms' and updateForms' parameters, as each array
     * below is for its methods: contentValues pairs the i-th value with the i-th name, so
     * reordering either side writes values into the wrong columns. The first name is the key that
     * update matches on.
     */
    private static final String[] FORM_COLUMNS = {"FormId", "ProfileId", "FormTypeId", "FormName", "ParentFormId",
            "Status", "SortOrder", "ParentEntryId", "PositionTop", "PositionLeft", "FormLevel"};
    private static final String[] FORM_DATA_COLUMNS = {"EntryId", "FormId", "FieldTypeId", "FieldLabel", "SortOrder",
            "ImageUrl", "ImageWidth", "ImageHeight", "Visible", "DefaultValue", "Status", "IconUrl", "EventTypeId",
            "PositionTop", "PositionLeft", "TargetFormId", "ListId", "BottomLimit", "TopLimit", "Required", "ItemValue"};
    private static final String[] FORM_LIST_COLUMNS = {"ItemId", "ListId", "ItemValue", "ItemName", "SortOrder",
            "ImageFile", "ClientList"};
    private static final String[] VISIBILITY_LIST_COLUMNS = {"ItemId", "ListId", "FormId", "EntryId"};
    private static final String[] ORG_STRUCTURE_COLUMNS = {"OrgStructureId", "OrgLevelId", "LevelName", "LevelOrder",
            "LinkedOrgStructureId", "LinkedClientId"};
    private static final String[] ASSET_COLUMNS = {"AssetId", "AssetIdentifier", "AssetData", "AssetStatus",
            "AssetStatusColor"};
    private static final String[] EMPLOYEE_COLUMNS = {"EmployeeId", "FirstName", "LastName", "PinCode", "TagNumber",
            "CustomData"};
    private static final String[] RF_SETTINGS_COLUMNS = {"Id", "RFMode", "Ant1Status", "Ant2Status", "Ant3Status",
            "Ant4Status", "TimeInZone", "TimeOutZone", "Ant1Power", "Ant2Power", "Ant3Power", "Ant4Power",
            "UpdateStatus", "RFPassword", "AntennaCombine"};
    /**
     * A subset of rf_settings for updateRFSettings, in that method's parameter order rather than
     * the table's; Id stays first because update keys on the first entry, and the columns not
     * listed keep their values.
     */
    private static final String[] RF_POWER_COLUMNS = {"Id", "Ant1Power", "Ant2Power", "Ant3Power", "Ant4Power",
            "Ant1Status", "Ant2Status", "Ant3Status", "Ant4Status", "AntennaCombine"};

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // INTEGER PRIMARY KEY aliases the rowid, so a row inserted without a SessionId gets the
        // next id automatically, as an insert of Status alone relies on.
        db.execSQL("CREATE TABLE session_data (SessionId INTEGER PRIMARY KEY, Status INTEGER)");
        // Every table keys on its first column, which matches the first entry of its column array
        // and so the column update puts in its WHERE clause.
        db.execSQL("CREATE TABLE mobile_forms (FormId INTEGER PRIMARY KEY, ProfileId INTEGER, FormTypeId INTEGER, "
                + "FormName TEXT, ParentFormId INTEGER, Status INTEGER, SortOrder INTEGER, ParentEntryId INTEGER, "
                + "PositionTop INTEGER, PositionLeft INTEGER, FormLevel INTEGER)");
        db.execSQL("CREATE TABLE mobile_form_data (EntryId INTEGER PRIMARY KEY, FormId INTEGER, FieldTypeId INTEGER, "
                + "FieldLabel TEXT, SortOrder INTEGER, ImageUrl TEXT, ImageWidth INTEGER, ImageHeight INTEGER, "
                + "Visible INTEGER, DefaultValue TEXT, Status INTEGER, IconUrl TEXT, EventTypeId INTEGER, "
                + "PositionTop INTEGER, PositionLeft INTEGER, TargetFormId INTEGER, ListId INTEGER, "
                + "BottomLimit INTEGER, TopLimit INTEGER, Required INTEGER, ItemValue TEXT)");
        db.execSQL("CREATE TABLE mobile_form_list_data (ItemId INTEGER PRIMARY KEY, ListId INTEGER, ItemValue TEXT, "
                + "ItemName TEXT, SortOrder INTEGER, ImageFile TEXT, ClientList TEXT)");
        db.execSQL("CREATE TABLE mobile_visibility_list_data (ItemId INTEGER PRIMARY KEY, ListId INTEGER, "
                + "FormId INTEGER, EntryId INTEGER)");
        db.execSQL("CREATE TABLE org_structure (OrgStructureId INTEGER PRIMARY KEY, OrgLevelId INTEGER, "
                + "LevelName TEXT, LevelOrder INTEGER, LinkedOrgStructureId INTEGER, LinkedClientId INTEGER)");
        db.execSQL("CREATE TABLE asset_data (AssetId INTEGER PRIMARY KEY, AssetIdentifier TEXT, AssetData TEXT, "
                + "AssetStatus TEXT, AssetStatusColor TEXT)");
        db.execSQL("CREATE TABLE employee_data (EmployeeId INTEGER PRIMARY KEY, FirstName TEXT, LastName TEXT, "
                + "PinCode TEXT, TagNumber TEXT, CustomData TEXT)");
        db.execSQL("CREATE TABLE rf_settings (Id INTEGER PRIMARY KEY, RFMode INTEGER, Ant1Status INTEGER, "
                + "Ant2Status INTEGER, Ant3Status INTEGER, Ant4Status INTEGER, TimeInZone INTEGER, "
                + "TimeOutZone INTEGER, Ant1Power INTEGER, Ant2Power INTEGER, Ant3Power INTEGER, Ant4Power INTEGER, "
                + "UpdateStatus INTEGER, RFPassword TEXT, AntennaCombine TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * execSQL runs one statement and returns nothing, so it suits writes and schema statements;
     * any rows a SELECT would yield are not returned.
     */
    public void CustomQuery(String Query) {
        getWritableDatabase().execSQL(Query);
    }

    /**
     * No bind arguments are passed, so any values must already be in the SQL text; the caller owns
     * the returned Cursor and has to close it.
     */
    public Cursor getTableData(String Query) {
        return getReadableDatabase().rawQuery(Query, null);
    }

    public boolean insertForms(Integer FormId, Integer ProfileId, Integer FormTypeId, String FormName,
                               Integer ParentFormId, Integer Status, Integer SortOrder, Integer ParentEntryId,
                               Integer PositionTop, Integer PositionLeft, Integer FormLevel) {
        // Returns false when FormId already exists, because SQLiteDatabase.insert reports a
        // primary-key conflict as -1 instead of throwing; an existing FormId is changed through
        // updateForms.
        return insert("mobile_forms", FORM_COLUMNS, FormId, ProfileId, FormTypeId, FormName, ParentFormId, Status,
                SortOrder, ParentEntryId, PositionTop, PositionLeft, FormLevel);
    }

    public boolean updateForms(Integer FormId, Integer ProfileId, Integer FormTypeId, String FormName,
                               Integer ParentFormId, Integer Status, Integer SortOrder, Integer ParentEntryId,
                               Integer PositionTop, Integer PositionLeft, Integer FormLevel) {
        return update("mobile_forms", FORM_COLUMNS, FormId, ProfileId, FormTypeId, FormName, ParentFormId, Status,
                SortOrder, ParentEntryId, PositionTop, PositionLeft, FormLevel);
    }

    public boolean insertFormData(Integer EntryId, Integer FormId, Integer FieldTypeId, String FieldLabel,
                                  Integer SortOrder, String ImageUrl, Integer ImageWidth, Integer ImageHeight,
                                  Integer Visible, String DefaultValue, Integer Status, String IconUrl,
                                  Integer EventTypeId, Integer PositionTop, Integer PositionLeft, Integer TargetFormId,
                                  Integer ListId, Integer BottomLimit, Integer TopLimit, Integer Required,
                                  String ItemValue) {
        return insert("mobile_form_data", FORM_DATA_COLUMNS, EntryId, FormId, FieldTypeId, FieldLabel, SortOrder,
                ImageUrl, ImageWidth, ImageHeight, Visible, DefaultValue, Status, IconUrl, EventTypeId, PositionTop,
                PositionLeft, TargetFormId, ListId, BottomLimit, TopLimit, Required, ItemValue);
    }

    public boolean updateFormData(Integer EntryId, Integer FormId, Integer FieldTypeId, String FieldLabel,
                                  Integer SortOrder, String ImageUrl, Integer ImageWidth, Integer ImageHeight,
                                  Integer Visible, String DefaultValue, Integer Status, String IconUrl,
                                  Integer EventTypeId, Integer PositionTop, Integer PositionLeft, Integer TargetFormId,
                                  Integer ListId, Integer BottomLimit, Integer TopLimit, Integer Required,
                                  String ItemValue) {
        return update("mobile_form_data", FORM_DATA_COLUMNS, EntryId, FormId, FieldTypeId, FieldLabel, SortOrder,
                ImageUrl, ImageWidth, ImageHeight, Visible, DefaultValue, Status, IconUrl, EventTypeId, PositionTop,
                PositionLeft, TargetFormId, ListId, BottomLimit, TopLimit, Required, ItemValue);
    }

    public boolean insertFormListData(Integer ItemId, Integer ListId, String ItemValue, String ItemName,
                                      Integer SortOrder, String ImageFile, String ClientList) {
        return insert("mobile_form_list_data", FORM_LIST_COLUMNS, ItemId, ListId, ItemValue, ItemName, SortOrder,
                ImageFile, ClientList);
    }

    /**
     * Takes one value fewer than FORM_LIST_COLUMNS, and contentValues walks only the values, so
     * ClientList is left out of the update and keeps what the row held.
     */
    public boolean updateFormListData(Integer ItemId, Integer ListId, String ItemValue, String ItemName,
                                      Integer SortOrder, String ImageFile) {
        return update("mobile_form_list_data", FORM_LIST_COLUMNS, ItemId, ListId, ItemValue, ItemName, SortOrder,
                ImageFile);
    }

    public boolean insertVisibilityListData(Integer ItemId, Integer ListId, Integer FormId, Integer EntryId) {
        return insert("mobile_visibility_list_data", VISIBILITY_LIST_COLUMNS, ItemId, ListId, FormId, EntryId);
    }

    public boolean updateVisibilityListData(Integer ItemId, Integer ListId, Integer FormId, Integer EntryId) {
        return update("mobile_visibility_list_data", VISIBILITY_LIST_COLUMNS, ItemId, ListId, FormId, EntryId);
    }

    public boolean insertOrgStructure(Integer OrgStructureId, Integer OrgLevelId, String LevelName, Integer LevelOrder,
                                      Integer LinkedOrgStructureId, Integer LinkedClientId) {
        return insert("org_structure", ORG_STRUCTURE_COLUMNS, OrgStructureId, OrgLevelId, LevelName, LevelOrder,
                LinkedOrgStructureId, LinkedClientId);
    }

    public boolean insertAssetData(Integer AssetId, String AssetIdentifier, String AssetData, String AssetStatus,
                                   String AssetStatusColor) {
        return insert("asset_data", ASSET_COLUMNS, AssetId, AssetIdentifier, AssetData, AssetStatus,
                AssetStatusColor);
    }

    public boolean insertEmployeeData(Integer EmployeeId, String FirstName, String LastName, String PinCode,
                                      String TagNumber, String CustomData) {
        return insert("employee_data", EMPLOYEE_COLUMNS, EmployeeId, FirstName, LastName, PinCode, TagNumber,
                CustomData);
    }

    public boolean insertRFSettings(Integer Id, Integer RFMode, Integer Ant1Status, Integer Ant2Status,
                                    Integer Ant3Status, Integer Ant4Status, Integer TimeInZone, Integer TimeOutZone,
                                    Integer Ant1Power, Integer Ant2Power, Integer Ant3Power, Integer Ant4Power,
                                    Integer UpdateStatus, String RFPassword, String AntennaCombine) {
        return insert("rf_settings", RF_SETTINGS_COLUMNS, Id, RFMode, Ant1Status, Ant2Status, Ant3Status, Ant4Status,
                TimeInZone, TimeOutZone, Ant1Power, Ant2Power, Ant3Power, Ant4Power, UpdateStatus, RFPassword,
                AntennaCombine);
    }

    /**
     * Sets the four antenna powers, the four statuses and AntennaCombine of row Id; RFMode, the
     * zone times, UpdateStatus and RFPassword stay as they were.
     */
    public boolean updateRFSettings(Integer Id, Integer Ant1Power, Integer Ant2Power, Integer Ant3Power,
                                    Integer Ant4Power, Integer Ant1Status, Integer Ant2Status, Integer Ant3Status,
                                    Integer Ant4Status, String AntennaCombine) {
        return update("rf_settings", RF_POWER_COLUMNS, Id, Ant1Power, Ant2Power, Ant3Power, Ant4Power, Ant1Status,
                Ant2Status, Ant3Status, Ant4Status, AntennaCombine);
    }

    /**
     * Writes only RFPassword; the two-entry array keeps Id first so update finds the row.
     */
    public boolean updateRFPassword(Integer Id, String RFPassword) {
        return update("rf_settings", new String[]{"Id", "RFPassword"}, Id, RFPassword);
    }

    /**
     * Writes only UpdateStatus of row Id, keyed the same way.
     */
    public boolean updateRFSettingsStatus(Integer Id, Integer UpdateStatus) {
        return update("rf_settings", new String[]{"Id", "UpdateStatus"}, Id, UpdateStatus);
    }

    private boolean insert(String Table, String[] Columns, Object... Values) {
        // SQLiteDatabase.insert returns the new rowid, or -1 on failure, so true means a row was
        // added.
        return getWritableDatabase().insert(Table, null, contentValues(Columns, Values)) != -1;
    }

    // Updates the row whose first column holds the first value
    private boolean update(String Table, String[] Columns, Object... Values) {
        // The key is bound as text, e.g. FormId 12 becomes "12", which SQLite compares equal to
        // the integer key through the column's affinity; the key column is also rewritten with its
        // own value. A null first value becomes "null", matches no row and yields false. True
        // means at least one row changed, which under a primary key means exactly one.
        return getWritableDatabase().update(Table, contentValues(Columns, Values), Columns[0] + " = ?",
                new String[]{String.valueOf(Values[0])}) > 0;
    }

    /**
     * Puts Columns[i] with Values[i] for each value, so Columns must be at least as long as Values
     * and extra names are ignored. A non-null value goes in as its toString text, e.g. Integer 3
     * as "3", which an INTEGER column stores back as 3, while null becomes SQL NULL.
     */
    private static ContentValues contentValues(String[] Columns, Object[] Values) {
        ContentValues contentValues = new ContentValues();
        for (int i = 0; i < Values.length; i++) {
            contentValues.put(Columns[i], Values[i] == null ? null : Values[i].toString());
        }
        return contentValues;
    }
}
