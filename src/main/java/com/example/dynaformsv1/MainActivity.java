/*
 * Runs the login screen of a forms app. It chooses a server base URL, registers the device, checks
 * the user's credentials, and then downloads the user's profile data into the local SQLite
 * database before it opens the MobileForms screen. The profile data covers images, org structure,
 * forms, form fields, form lists, visibility lists, RF settings, assets and employees. Tapping
 * login starts GetAllProfileData, whose polling loop calls each Get method in a fixed order. Each
 * Get method posts a one-element JSON array through the shared Volley queue, and its callback sets
 * a Done flag and the paging counters that the loop reads to start the next stage or request the
 * next page. Server choice lives in the "GlobalVars" preferences and is copied into baseUrl.
 * Identity ids and credentials live in the "LoginPrefs" preferences, are restored at startup and
 * drive auto-login.
 */
package com.example.dynaformsv1;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all login and sync state in plain fields. The UI thread, the Volley callbacks and the
 * background sync task all read and write these fields, so a flag set in one place is what moves
 * another forward.
 */
public class MainActivity extends AppCompatActivity
{

    /**
     * Preference file for server settings: CloudServer, LocalServer, GlobalServer and ServerMode.
     * setGlobalStoredVariable also writes the login_result flag here.
     */
    public static final String GLOBAL_VARIABLES = "GlobalVars";
    /**
     * Preference file for the saved username, password, autologin flag and the server-issued ids
     * (deviceid, userid, profileid, clientid, linkedorgid, linkeduserid, userorgstructureid), plus
     * the adbstarted marker.
     */
    public static final String LOGIN_PREFERENCES = "LoginPrefs";
    /**
     * Reference to the running sync task, kept so that the retry button of the error dialog can
     * cancel it.
     */
    private GetAllProfileData getAllProfileDataTask;
    private boolean ResponseDone = false;
    /**
     * Set by the TestLogin callback when a USER_FOUND row arrives. The sync loop waits for it
     * before fetching images. The loop start and the retry button both clear it.
     */
    private boolean LoginDone = false;

    /**
     * Selector used by setGlobalStoredVariable; its only handled case stores the login result and
     * opens the forms screen.
     */
    private static final int LOGIN_RESULT = 1;
    /**
     * Handler message codes: SET_PROGRESS replaces the progress dialog text and SHOW_CONNECTION
     * shows a toast. SET_PROGRESS shares the value 1 with LOGIN_RESULT, but the two are read by
     * different switches and never meet.
     */
    private static final int SHOW_CONNECTION = 2;
    private static final int SET_PROGRESS = 1;
    /**
     * Main-looper handler built in onCreate. The background loop sends it messages because the
     * progress dialog may only be changed on the UI thread.
     */
    private Handler mHandler;

    Button btnLogin;
    ImageView MainScreenLogo;
    Button btnCloudMode;
    Button btnLocalMode;
    TextView txtUsername;
    TextView txtPassword;
    /**
     * Login-screen background colour. It starts as black, is overwritten by the login form's field
     * of type 30, and is passed to MobileForms as BackgroundColor.
     */
    String GlobalFormColor = "#000000";
    /**
     * File name "<EntryId>.jpg" of the login form's background image, taken from its field of type
     * 31. It stays empty when the form has no such field and is passed on as BackgroundImage.
     */
    String GlobalFormBackround = "";
    TextView txtVersionDisp;
    TextView txtAppId;
    TextView txtMac;
    TextView txtMode;
    Button ShowHide;


    /**
     * Set to true by CheckGpsStatus only when the GPS provider is enabled. The sync loop and the
     * retry button clear it.
     */
    boolean GPSActivated = false;
    boolean LoginFunctionCalled = false;
    /**
     * Becomes true only when the employee stage finishes and the loop ends normally. Only then
     * does doInBackground open the forms screen.
     */
    boolean AllCallsMade = false;
    /**
     * DeviceUploadDone through GetEmployeesDone are set by the Volley callbacks after a response
     * has been fully processed. For the paged stages the loop clears the flag after reading it, so
     * the next page's response can set it again.
     */
    boolean DeviceUploadDone = false;
    boolean GetFormsDone = false;
    boolean GetFormDataDone = false;
    boolean GetFormListDataDone = false;
    boolean GetVisibilityListDataDone = false;
    boolean GetOrgStructureDone = false;
    boolean GetRFSettingsDone = false;
    boolean GetImagesDone = false;
    boolean GetAssetsDone = false;
    boolean GetEmployeesDone = false;
    /**
     * Gates the RF settings stage. Login sets it to true whenever any mobile_forms row is cached,
     * and only the retry button clears it again.
     */
    boolean RFSettingsFound = false;


    /**
     * Number of form ids appended to FormIds during the current forms stage. Zero means the next
     * id goes in without a leading comma. The loop resets it before GetForms(0).
     */
    Integer FCount = 0;
    /**
     * Each paged stage keeps a triple of fields. The Last id is taken from the latest row received
     * and is sent as the cursor for the next page. The Total comes from a positive TotalRows. The
     * DownloadCount counts the rows received. This triple covers assets; the triples below cover
     * form lists, employees, forms, form data and visibility lists.
     */
    Integer GlobalLastEntryId = 0;
    Integer GlobalTotalAssets = 0;
    Integer GlobalAssetDownloadCount = 0;
    Integer GlobalLastItemId = 0;
    Integer GlobalTotalFormListData = 0;
    Integer GlobalFormListDownloadCount = 0;
    Integer GlobalLastEmployeeId = 0;
    Integer GlobalTotalEmployeeData = 0;
    Integer GlobalEmployeeDownloadCount = 0;
    Integer GlobalLastFormId = 0;
    Integer GlobalTotalFormData = 0;
    Integer GlobalFormDownloadCount = 0;
    Integer GlobalLastFormDataEntryId = 0;
    Integer GlobalTotalFormDataEntries = 0;
    Integer GlobalFormDataDownloadCount = 0;
    Integer GlobalLastVisibilityListItemId = 0;
    Integer GlobalTotalVisibilityListEntries = 0;
    Integer GlobalVisibilityListDownloadCount = 0;

    /**
     * Sent as DEVVERSION in every request and shown on screen as "Version ...".
     */
    public String globalThisVersion = "4.1.1";
    public String globalNewVersion = "4.1.1";

    String baseUrl = "https://forms.server.example/rest/"; //Default Server (Cloud)
    /**
     * Set to false by any of the three runtime permission checks in onCreate that finds a
     * permission missing. It only blocks auto-login; a manual tap on login is not checked against
     * it.
     */
    boolean PermissionValid = true;




    /**
     * Returns true only when the system reports an active network that is connected. With no
     * active network, getActiveNetworkInfo returns null and the result is false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Device id issued by the server, restored from "deviceid" at startup and replaced by
     * UploadDeviceDetails. While it is 0, TestLogin and every Get method show a toast and send
     * nothing.
     */
    Integer GlobalRFIQDeviceId = 0;
    /**
     * GlobalUserId, GlobalLinkedUserId and GlobalOrgId come from the USER_FOUND response. They go
     * into every request as USERID and into the MobileForms intent extras.
     */
    public Integer GlobalUserId = 0;
    public Integer GlobalLinkedUserId = 0;
    public Integer GlobalOrgId = 0;
    /**
     * GlobalRFSettingsFormId has no reads or writes in this class beyond its initial value of 0.
     */
    public Integer GlobalRFSettingsFormId = 0;
    /**
     * Set to true when the device upload request fails and to false as each device-upload response
     * row is processed.
     */
    public Boolean OfflineMode = false;














    /**
     * Builds the screen in a set order: views and listeners first, then the MAC address, default
     * server preferences, permission checks, the progress handler, the database, the restored
     * login, and the login-form styling. Auto-login comes last because performClick needs mydb,
     * mHandler and the restored ids to be ready.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_main);

        //Get all handles
        btnLogin =  findViewById(R.id.btnLogin);
        btnLocalMode =  findViewById(R.id.btnLocalMode);
        btnCloudMode =  findViewById(R.id.btnCloudMode);
        txtUsername = findViewById(R.id.txtUsername);
        txtPassword = findViewById(R.id.txtPassword);
        txtVersionDisp = findViewById(R.id.txtVersion);
        txtAppId = findViewById(R.id.txtAppId);
        txtMac = findViewById(R.id.txtMac);
        txtMode = findViewById(R.id.txtMode);
        ShowHide  = findViewById(R.id.showHideBtn);
        btnLocalMode.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle("Local Controller IP");

                final SharedPreferences global_sp = getSharedPreferences(GLOBAL_VARIABLES, MODE_PRIVATE);
                // Set up the input
                final EditText input = new EditText(v.getContext());
                // Specify the type of input expected.
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                builder.setView(input);
                // Prefills the input with the stored host so the user can edit it rather than
                // retype it.
                String CIP = global_sp.getString("LocalServer", "forms.server.example");
                input.setText(CIP);
                // Set up the buttons
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        m_Text = input.getText().toString();
                        SharedPreferences.Editor ed = global_sp.edit();
                        ed.putString("LocalServer",m_Text);
                        ed.putString("GlobalServer","http://"+m_Text+"/rest/");
                        ed.commit();
                        // baseUrl is read back from the value just committed, so the field and the
                        // preference agree, and the label shows the new server.
                        baseUrl = global_sp.getString("GlobalServer", "https://forms.server.example/rest/");
                        txtMode.setText("Server: " + baseUrl);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
                return true;
            }

        });

        // Decides the state from the button text. A null transformation shows the password in
        // plain text and the button reads "Hide"; a PasswordTransformationMethod masks it again
        // and the button reads "Show".
        ShowHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ShowHide.getText().toString().equals("Show")) {
                    txtPassword.setTransformationMethod(null);
                    ShowHide.setText("Hide");
                } else {
                    txtPassword.setTransformationMethod(new PasswordTransformationMethod());
                    ShowHide.setText("Show");
                }
            }
        });

        MainScreenLogo = findViewById(R.id.imageView);

        // Application context kept for CheckGpsStatus to look up the location service.
        context = getApplicationContext();
        // One request queue shared by every fetch. Volley runs the requests on its own threads and
        // delivers the listeners on the main thread.
        requestQueue = Volley.newRequestQueue(this);
        AutoLogin = false;
        // ANDROID_ID for this device. It is displayed as the App Id and is sent in the MAC
        // parameter of every request.
        String tempAppId = getAndroidId();
        String TempMac = "";

        // Read the hardware address of wlan0 or eth0 (newer Android versions may not expose it)
        try {
            // Walks the network interfaces and takes the first one named wlan0 or eth0. A null
            // hardware address gives an empty MAC. Any exception during enumeration is caught and
            // also leaves the MAC empty.
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (nif.getName().equalsIgnoreCase("wlan0") || nif.getName().equalsIgnoreCase("eth0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        TempMac = "";
                        break;
                    }

                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes) {
                        // Each byte is masked to 0..255 and printed in hex with a trailing colon,
                        // without zero padding. Example: bytes 0x02, 0x0A and 0xFF become
                        // "2:a:ff:".
                        res1.append(Integer.toHexString(b & 0xFF) + ":");
                    }

                    // Drops the final colon, so "2:a:ff:" becomes "2:a:ff". The length check
                    // avoids deleting from an empty builder when the address has no bytes.
                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    TempMac = res1.toString();
                    break;
                }
            }
        } catch (Exception ex) {
        }


        //Set Global Vars intiial Creatation
        final SharedPreferences global_sp = getSharedPreferences(GLOBAL_VARIABLES, MODE_PRIVATE);

        // Seeds each server key only when it is absent, so values the user set earlier survive
        // restarts. ServerMode 0 is the mode CloudMode writes.
        if(!global_sp.contains("CloudServer"))
        {
            SharedPreferences.Editor ed = global_sp.edit();
            ed.putString("CloudServer","forms.server.example");
            ed.commit();
        }
        if(!global_sp.contains("LocalServer"))
        {
            SharedPreferences.Editor ed = global_sp.edit();
            ed.putString("LocalServer","forms.server.example");
            ed.commit();
        }
        if(!global_sp.contains("GlobalServer"))
        {
            SharedPreferences.Editor ed = global_sp.edit();
            ed.putString("GlobalServer","https://forms.server.example/rest/");
            ed.commit();
        }
        if(!global_sp.contains("ServerMode"))
        {
            SharedPreferences.Editor ed = global_sp.edit();
            ed.putInt("ServerMode",0);
            ed.commit();
        }

        //Set Global Vars
        baseUrl = global_sp.getString("GlobalServer", "https://forms.server.example/rest/");

        txtVersionDisp.setText("Version " + globalThisVersion);
        txtAppId.setText("App Id: " + tempAppId);
        txtMac.setText("Mac: " + TempMac);
        txtMode.setText("Server: " + baseUrl);



        //Check Permissions
        if (checkSelfPermission(Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            PermissionValid = false;
            if (!shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
                Toast.makeText(this, "You do not have all required permissions!",
                        Toast.LENGTH_SHORT).show();
            }
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
                    100);
        } else {
            PermissionValid = true;
        }


        // SET_PROGRESS assumes pDialog exists. onPreExecute shows the managed dialog through
        // showDialog, which assigns pDialog before the loop sends its first message.
        mHandler = new Handler(Looper.getMainLooper())
        {
            public void handleMessage(Message message)
            {
                switch(message.what)
                {
                    case SET_PROGRESS:
                        String MessageText = (String) message.obj;
                        pDialog.setMessage(MessageText);
                        break;
                    case SHOW_CONNECTION:
                        String NetworkText = (String) message.obj;
                        DisplayCustomToastMessage(NetworkText);
                        break;
                }
            }
        };
        //Local Database
        this.openOrCreateDatabase("rfiq.db", MODE_PRIVATE,null).close();
        mydb = new DBHelper(this);
        mydb.CustomQuery("DELETE FROM session_data WHERE Status IN (4,1,0)"); // Delete Form Session Data with status 4, 1 or 0


        // FormsFound records whether any form is cached. When it is false, every fetch adds
        // GETALL=1 to ask the server for the full data set instead of an update.
        Cursor resultSet = mydb.getTableData("Select * from mobile_forms");
        if (resultSet != null )
        {
            if (resultSet.getCount() > 0)
            {
                FormsFound = true;
            }
            else
            {
                FormsFound = false;
            }
        }
        else
        {
            FormsFound = false;
        }
        resultSet.close( );


        //Set Status of adb
        final SharedPreferences sp = getSharedPreferences(LOGIN_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor myeditor = sp.edit();
        myeditor.putInt("adbstarted",0);
        myeditor.commit();

        //Find Login and Auto-Login
        if(sp.getString("username","empty") != ("empty"))
        {
            // Restores the saved credentials, the autologin flag and every id. The text fields are
            // prefilled with them, and the stored device id lets a restarted session pass the
            // device-id check in the Get methods.
            String localusername = sp.getString("username","empty");
            String localpassword = sp.getString("password","empty");
            Boolean LocalAutologin =  sp.getBoolean("autologin",false);
            GlobalRFIQDeviceId  =  sp.getInt("deviceid",0);
            GlobalUserId = sp.getInt("userid",0);
            GlobalClientId = sp.getInt("clientid",0);
            GlobalProfileId = sp.getInt("profileid",0);
            GlobalOrgId=  sp.getInt("linkedorgid",0);
            GlobalLinkedUserId =  sp.getInt("linkeduserid",0);
            GlobalUserOrgStructureId =  sp.getInt("userorgstructureid",0);

            txtPassword.setText(localpassword);
            txtUsername.setText(localusername);
            AutoLogin = LocalAutologin;
        }

        //Get Background Color
        if (GlobalProfileId > 0)
        {
            Integer tLoginFormId = 0;
            resultSet = mydb.getTableData("Select * from mobile_forms where ProfileId =" +GlobalProfileId+" AND FormTypeId = 1");
            // The break makes the loop read only the first matching row. tLoginFormId stays 0 when
            // there is none, which skips the field scan.
            while (resultSet.moveToNext()) {

                tLoginFormId = resultSet.getInt(resultSet.getColumnIndex("FormId"));
                break;
            }

            resultSet.close( );
            if (tLoginFormId > 0)
            {
                resultSet = mydb.getTableData("Select * from mobile_form_data where FormId ="+ tLoginFormId);
                // Scans that form's fields. For the colour and background types, a later row of
                // the same type overwrites an earlier one.
                while (resultSet.moveToNext()) {
                    Integer FieldType = resultSet.getInt(resultSet.getColumnIndex("FieldTypeId"));
                    Integer EntryId = resultSet.getInt(resultSet.getColumnIndex("EntryId"));
                    String ItemValue =  resultSet.getString(resultSet.getColumnIndex("ItemValue"));
                    if(FieldType == 30) //Background Color
                    {
                        GlobalFormColor = ItemValue;
                    }
                    if(FieldType == 31) //Background Image
                    {
                        GlobalFormBackround =  EntryId.toString()+".jpg";
                    }
                    if(FieldType == 2) //Username
                    {
                        String UsernameLabel =  resultSet.getString(resultSet.getColumnIndex("FieldLabel"));
                        txtUsername.setHint(UsernameLabel);
                    }
                    if(FieldType == 3) //Password
                    {
                        String PasswordLabel =  resultSet.getString(resultSet.getColumnIndex("FieldLabel"));
                        txtPassword.setHint(PasswordLabel);
                    }
                    if(FieldType == 1) //Logo
                    {

                        //Get image
                        String path = getFilesDir().getAbsolutePath();
                        File folder = new File(path + File.separator + "icons");
                        if (!folder.exists()) {
                            folder.mkdirs();
                        }
                        String logoFileUrl = path + "/icons/" + EntryId.toString()+".jpg";
                        File logoFile = new File(logoFileUrl);


                        // When the image has not been downloaded yet, the file is missing and the
                        // layout's default logo stays.
                        if (logoFile.exists())
                        {
                            Bitmap logoImage = BitmapFactory.decodeFile(logoFileUrl);
                            // The view is forced to 800 by 800 pixels with FIT_XY, so the bitmap
                            // is stretched to that square whatever its aspect ratio.
                            MainScreenLogo.requestLayout();
                            int newHeight = 800;
                            int newWidth = 800;
                            MainScreenLogo.getLayoutParams().height =newHeight;
                            MainScreenLogo.getLayoutParams().width  = newWidth;
                            MainScreenLogo.setScaleType(ImageView.ScaleType.FIT_XY);
                            MainScreenLogo.setImageBitmap(logoImage);
                        }

                    }
                }
                resultSet.close( );
            }
        }

        //Check Permissions
        if (checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            PermissionValid = false;
            if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                Toast.makeText(this, "You do not have all required permissions!",
                        Toast.LENGTH_SHORT).show();
            }
            requestPermissions(new String[]{Manifest.permission.CAMERA},
                    100);
        }

        if (checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            PermissionValid = false;
            if (!shouldShowRequestPermissionRationale(android.Manifest.permission.READ_PHONE_STATE)) {
                Toast.makeText(this, "You do not have all required permissions!",
                        Toast.LENGTH_SHORT).show();
            }
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                    100);
        }



        // GlobalDeviceId holds the same ANDROID_ID value as tempAppId.
        GlobalDeviceId = (getAndroidId());

        // A long press on login empties every cached profile table and sets FormsFound to false,
        // so the next sync sends GETALL=1 and downloads everything. session_data is not touched.
        btnLogin.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                FormsFound = false;
                mydb.CustomQuery("DELETE FROM mobile_form_list_data");
                mydb.CustomQuery("DELETE FROM mobile_visibility_list_data");
                mydb.CustomQuery("DELETE FROM org_structure");
                mydb.CustomQuery("DELETE FROM mobile_forms");
                mydb.CustomQuery("DELETE FROM mobile_form_data");
                mydb.CustomQuery("DELETE FROM asset_data");
                mydb.CustomQuery("DELETE FROM employee_data");
                // performClick goes through the same click handling as a tap, so the full sync
                // starts straight after the wipe.
                btnLogin.performClick();
                return true;
            }
        });

        // Auto-login needs both the saved flag and all three permissions granted at this launch.
        if (AutoLogin == true && PermissionValid) {
            btnLogin.performClick();
        }
    }

    /**
     * Builds a tel: URI from a dialling string. "tel:" is added only when missing, and each '#'
     * and '*' is passed through Uri.encode. Uri.encode turns '#' into %23 and leaves '*' as it is,
     * so "*123#" becomes "tel:*123%23".
     */
    private Uri ussdToCallableUri(String ussd) {

        String uriString = "";

        if(!ussd.startsWith("tel:"))
            uriString += "tel:";

        for(char c : ussd.toCharArray()) {

            if(c == '#')
                uriString += Uri.encode("#");
            else if (c == '*')
                uriString += Uri.encode("*");
            else
                uriString += c;
        }
        return Uri.parse(uriString);
    }

    /**
     * Only LOGIN_RESULT is handled. It stores login_result, and on true opens MobileForms when
     * forms are cached for the current profile and both the profile and user ids are positive.
     * doInBackground calls it from the worker thread, which is why the no-forms message goes
     * through DisplayCustomToastMessage.
     */
    private void setGlobalStoredVariable(int Variable, String sValue, int iValue, boolean bValue) {
        SharedPreferences sp = getSharedPreferences(GLOBAL_VARIABLES, MODE_PRIVATE);
        SharedPreferences.Editor myeditor = sp.edit();
        switch (Variable) {
            case LOGIN_RESULT:
                myeditor.putBoolean("login_result", bValue);
                if (bValue == true) {

                    Boolean FileFound = false;
                    // The form count is limited to GlobalProfileId, so forms cached for another
                    // profile do not open the forms screen.
                    Cursor resultSet = mydb.getTableData("Select * from mobile_forms where ProfileId =" + GlobalProfileId);
                    if (resultSet != null) {
                        if (resultSet.getCount() > 0) {
                            if (GlobalProfileId > 0 && GlobalUserId > 0) {
                                // Passes the identity ids and the login-form colour and background
                                // image so MobileForms starts with the same session and styling.
                                Intent intent = new Intent(this, MobileForms.class);
                                intent.putExtra("ProfileId", GlobalProfileId);
                                intent.putExtra("UserOrgStructureId", GlobalUserOrgStructureId);
                                intent.putExtra("UserId", GlobalUserId);
                                intent.putExtra("ClientId", GlobalClientId);
                                intent.putExtra("LinkedUserId", GlobalLinkedUserId);
                                intent.putExtra("LinkedOrgId", GlobalOrgId);
                                intent.putExtra("BackgroundColor", GlobalFormColor);
                                intent.putExtra("BackgroundImage", GlobalFormBackround);
                                startActivity(intent);
                            }
                        } else {
                            DisplayCustomToastMessage("No Forms Found!");
                        }
                    } else {
                        DisplayCustomToastMessage("No Forms Found!");
                    }
                    resultSet.close( );
                } else {
                    Toast.makeText(this, sValue, Toast.LENGTH_LONG).show();
                }
                break;
        }
        // The commit follows the switch, so login_result is written on both the true and the false
        // path.
        myeditor.commit();
    }

    /**
     * Posts the toast to the UI thread. The background loop and the Volley callbacks can both call
     * it without regard to the thread they run on.
     */
    private void DisplayCustomToastMessage(String Message){
        runOnUiThread(() -> Toast.makeText(this, Message, Toast.LENGTH_LONG).show());
    }















    LocationManager locationManager;
    Intent intent1;
    boolean GpsStatus;
    Context context;
    /**
     * Sets GPSActivated when the GPS provider is enabled. Otherwise it opens the location settings
     * screen and leaves the flag false. A null LocationManager throws an AssertionError.
     */
    public void CheckGpsStatus(){

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
           throw new AssertionError();
        }
        GpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if(GpsStatus == true)
        {
            GPSActivated = true;
        } else
        {
            intent1 = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent1);
        }
    }

    public String GlobalDeviceId;
    /**
     * requestQueue carries every request. mydb is the DBHelper opened in onCreate on rfiq.db.
     */
    RequestQueue requestQueue;
    DBHelper mydb;
    /**
     * Holds the last endpoint that was built. Each JsonArrayRequest copies the string when it is
     * constructed, so later overwrites do not change a request already queued.
     */
    String url;

    private String m_Text = "";
    /**
     * GlobalProfileId, GlobalUserOrgStructureId and GlobalClientId come from the saved preferences
     * or the USER_FOUND response. They select the cached forms and are passed to MobileForms.
     */
    Integer GlobalProfileId = 0;
    Integer GlobalUserOrgStructureId = 0;
    Integer GlobalClientId = 0;

    /**
     * Copied from the saved autologin preference in onCreate; when it is true and permissions are
     * valid, onCreate clicks login itself.
     */
    boolean AutoLogin;

    Boolean FormsFound = false;
    /**
     * Comma-separated ids of the forms received in this sync's forms stage. It is sent as FORMIDS
     * to GetFormData, and when empty the form data stage finishes without a request.
     */
    String FormIds = "";

    /**
     * Posts the typed credentials with the device details to test_login.php. On USER_FOUND it
     * stores the returned ids and credentials and sets LoginDone, which lets the sync loop move on
     * to images. On a known error code it shows an error dialog and closes the progress dialog.
     */
    void TestLogin() {
        if (GlobalRFIQDeviceId == 0)
        {
            Toast.makeText(this, "This device does not have the correct permission. Please register the device.", Toast.LENGTH_LONG).show();
            return;
        }
        String address = getAndroidId();
        String OS = android.os.Build.VERSION.RELEASE;
        String DeviceName = android.os.Build.DEVICE;
        String Model = android.os.Build.MODEL;
        String Product = android.os.Build.PRODUCT;
        String pass = txtPassword.getText().toString();
        String user = txtUsername.getText().toString();

        url = baseUrl + "test_login.php";

        // Every request uses the same body shape: a single JSON object of string parameters
        // wrapped in an array, because JsonArrayRequest posts a JSONArray. Example:
        // [{"MODEL":"...","USERNAME":"...","DEVICEID":"12"}].
        Map<String, String> params = new HashMap();
        params.put("MODEL", Model);
        params.put("OS", OS);
        params.put("DEVICE", DeviceName);
        params.put("PRODUCT", Product);
        params.put("MAC", address);
        params.put("DEVVERSION", globalThisVersion);
        params.put("USERNAME", user);
        params.put("PASSWORD", pass);
        params.put("DEVICEID", GlobalRFIQDeviceId.toString());
        JSONObject PostJsonObj = new JSONObject(params);
        JSONArray PostJsonArrObj = new JSONArray();
        PostJsonArrObj.put(PostJsonObj);

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.POST, url, PostJsonArrObj,
                response -> {
                    try
                    {
                        boolean ResponseHandled = false;
                        // Loop through the array elements
                        for (int i = 0; i < response.length(); i++)
                        {
                            // Get current json object
                            JSONObject jsonObj = response.getJSONObject(i);

                            String ErrorCode = jsonObj.getString("ErrorCode");



                            // The return after the first USER_FOUND row means any later rows in
                            // the same response are ignored.
                            if (ErrorCode.equals("USER_FOUND") && !ResponseHandled)
                            {
                                Integer UserId = Integer.parseInt(jsonObj.get("UserId").toString());
                                Integer ProfileId = Integer.parseInt(jsonObj.get("ProfileId").toString());
                                Integer OrgStructureId = Integer.parseInt(jsonObj.get("OrgStructureId").toString());
                                Integer ClientId = Integer.parseInt(jsonObj.get("LinkedClientId").toString());
                                Integer LinkedOrgId = Integer.parseInt(jsonObj.get("LinkedOrgId").toString());
                                Integer LinkedUserId = Integer.parseInt(jsonObj.get("LinkedUserId").toString());
                                Integer ALogin = Integer.parseInt(jsonObj.get("AutoLogin").toString());
                                Integer ForceFullSync = Integer.parseInt(jsonObj.get("ForceFullSync").toString());

                                // The fields are updated before the preferences so that the fetch
                                // stages started after LoginDone already send the new profile and
                                // user ids.
                                GlobalUserId = UserId;
                                GlobalProfileId = ProfileId;
                                GlobalUserOrgStructureId = OrgStructureId;
                                GlobalClientId = ClientId;
                                GlobalOrgId = LinkedOrgId;
                                GlobalLinkedUserId = LinkedUserId;
                                String Username = jsonObj.getString("Username");
                                String Userpassword = jsonObj.getString("UserPassword");


                                //Store login details
                                SharedPreferences sp = getSharedPreferences(LOGIN_PREFERENCES, MODE_PRIVATE);
                                SharedPreferences.Editor myeditor = sp.edit();
                                myeditor.putInt("userid", UserId);
                                myeditor.putInt("profileid", ProfileId);
                                myeditor.putInt("clientid", ClientId);
                                myeditor.putInt("userorgstructureid", OrgStructureId);
                                myeditor.putInt("linkedorgid", LinkedOrgId);
                                myeditor.putInt("linkeduserid", LinkedUserId);
                                // Only the value 1 turns auto-login on; any other number stores
                                // false.
                                if (ALogin == 1) {
                                    myeditor.putBoolean("autologin", true);
                                } else {
                                    myeditor.putBoolean("autologin", false);
                                }
                                // When the server asks for a full sync, all cached profile tables
                                // are emptied and FormsFound is set to false. This happens before
                                // LoginDone, so every later stage of this same sync sends
                                // GETALL=1.
                                if(ForceFullSync == 1)
                                {
                                    FormsFound = false;
                                    mydb.CustomQuery("DELETE FROM mobile_form_list_data");
                                    mydb.CustomQuery("DELETE FROM mobile_visibility_list_data");
                                    mydb.CustomQuery("DELETE FROM org_structure");
                                    mydb.CustomQuery("DELETE FROM mobile_forms");
                                    mydb.CustomQuery("DELETE FROM mobile_form_data");
                                    mydb.CustomQuery("DELETE FROM asset_data");
                                    mydb.CustomQuery("DELETE FROM employee_data");
                                }
                                // The username and password stored here are the ones the server
                                // returned, not the typed ones. They prefill the fields at the
                                // next launch.
                                myeditor.putString("username", Username);
                                myeditor.putString("password", Userpassword);
                                // apply writes in the background. LoginDone is set afterwards, so
                                // the loop can advance without waiting for the disk write.
                                myeditor.apply();
                                LoginDone = true;
                                Toast.makeText(this, "Login successful!", Toast.LENGTH_SHORT).show();
                                return; // Exit immediately after processing a valid user
                            }
                            else if (ErrorCode.equals("USER_NOT_FOUND"))
                            {
                                showErrorDialog("User not found! Please try again.");
                                dismissProgressDialog();
                            }
                            else if (ErrorCode.equals("PASSWORD_INVALID"))
                            {
                                showErrorDialog("Password invalid! Please try again.");
                                dismissProgressDialog();
                            }
                            else if (ErrorCode.equals("DEVICE_NOT_ACTIVATED"))
                            {
                                showErrorDialog("Device not activated. Please contact support.");
                                dismissProgressDialog();
                            }
                            else if (ErrorCode.equals("ACCOUNT_DISABLED"))
                            {
                                showErrorDialog("Account is not active. Please contact support.");
                                dismissProgressDialog();
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        // If there's a JSON parsing error, show a generic error message
                        e.printStackTrace();
                        showErrorDialog("An unexpected error occurred. Please try again.");
                        dismissProgressDialog();
                    }
                },
                error -> {
                    // Handle Volley errors
                    showErrorDialog("Network error occurred. Please try again.");
                    dismissProgressDialog();
                });

        requestQueue.add(jsonArrayRequest);
    }

    /**
     * Splits on commas, keeps only the pieces that parse as integers after trimming, and rejoins
     * them with commas. Example: " 12, x,7," gives "12,7"; an empty input gives "". The result is
     * used inside SQL IN lists, so only digits, minus signs and commas can reach those queries.
     */
    private static String joinIds(String idList)
    {
        StringBuilder ids = new StringBuilder();
        for (String part : idList.split(","))
        {
            try
            {
                int id = Integer.parseInt(part.trim());
                if (ids.length() > 0)
                {
                    ids.append(',');
                }
                ids.append(id);
            }
            catch (NumberFormatException e)
            {
            }
        }
        return ids.toString();
    }

    /**
     * Checks for null and for a dialog that is not showing, so it can be called from any failure
     * path whether or not a sync has started.
     */
    private void dismissProgressDialog()
    {
        if (pDialog != null && pDialog.isShowing())
        {
            pDialog.dismiss();
        }
    }

    /**
     * Shows the shared error dialog in the custom_error_dialog layout with the given message. The
     * retry button closes it, cancels the running sync task, dismisses the progress dialog and
     * clears the sync flags. It does not start a new login; the user taps login again.
     */
    private void showErrorDialog(String message)
    {
        // Inflate the custom dialog layout
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.custom_error_dialog);
        dialog.setCancelable(true);

        // Set the dialog width
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Copies the window's current attributes first, so only the width and height change.
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT; // Full width
        params.height = WindowManager.LayoutParams.WRAP_CONTENT; // Auto height
        dialog.getWindow().setAttributes(params);


        // Reference dialog views
        TextView txtMessage = dialog.findViewById(R.id.errorMessage);
        Button btnRetry = dialog.findViewById(R.id.retryButton);

        // Set the error message
        txtMessage.setText(message);

        btnRetry.setOnClickListener(v -> {
            // Dismiss the dialog
            dialog.dismiss();
            // Close any running progress dialogs
            pDialog.dismiss();
            // Cancel the background task if it exists
            if (getAllProfileDataTask != null && !getAllProfileDataTask.isCancelled())
            {
                getAllProfileDataTask.cancel(true);
            }

            // Dismiss the progress dialog by ID
            dismissDialog(progress_bar_type);

            // Reset global variables
            AllCallsMade = true;
            LoginFunctionCalled = false;
            DeviceUploadDone = false;
            LoginDone = false;
            GPSActivated = false;
            GetFormsDone = false;
            GetFormDataDone = false;
            GetFormListDataDone = false;
            GetVisibilityListDataDone = false;
            GetOrgStructureDone = false;
            GetImagesDone = false;
            GetAssetsDone = false;
            GetEmployeesDone = false;
            GetRFSettingsDone = false;
            RFSettingsFound = false;
        });

        // Show the dialog
        dialog.show();
    }



    /**
     * Downloads profile images from get_mobile_form_images.php. Each IMAGE_FOUND row's base64
     * ImageData is decoded and written under files/icons: type FDP as "<EntryId>.jpg" and type FLP
     * as "L<EntryId>.jpg". Rows of any other type are not written. Example: EntryId 42 of type FLP
     * becomes icons/L42.jpg.
     */
    void GetImages() {
        if (GlobalRFIQDeviceId == 0)
        {
            Toast.makeText(this, "This device does not have the correct permission. Please register device.", Toast.LENGTH_LONG).show();
            return;
        }
        String address = getAndroidId();
        String OS = android.os.Build.VERSION.RELEASE;
        String DeviceName = android.os.Build.DEVICE;
        String Model = android.os.Build.MODEL;
        String Product = android.os.Build.PRODUCT;

        url = baseUrl + "get_mobile_form_images.php";

        Map<String, String> params = new HashMap();
        params.put("MODEL", Model);
        params.put("OS", OS);
        params.put("DEVICE", DeviceName);
        params.put("PRODUCT", Product);
        params.put("MAC", address);
        params.put("DEVVERSION", globalThisVersion);
        params.put("DEVICEID", GlobalRFIQDeviceId.toString());
        params.put("PROFILEID",GlobalProfileId.toString());
        params.put("USERID", GlobalUserId.toString());
        // GETALL=1 is sent only when no forms are cached or the cache was just cleared; otherwise
        // the server is asked only for changes.
        if(FormsFound == false)
        {
            params.put("GETALL", "1");
        }

        JSONObject PostJsonObj = new JSONObject(params);
        JSONArray PostJsonArrObj = new JSONArray();
        PostJsonArrObj.put(PostJsonObj);

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.POST, url, PostJsonArrObj,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // Loop through the array elements
                            for (int i = 0; i < response.length(); i++) {
                                // Get current json object
                                JSONObject jsonObj = response.getJSONObject(i);
                                Integer Result = Integer.parseInt(jsonObj.get("Result").toString());
                                String ErrorCode = jsonObj.get("ErrorCode").toString();
                                String Message = jsonObj.get("Message").toString();

                                if(ErrorCode.equals("IMAGE_FOUND"))
                                {
                                    Integer EntryId = Integer.parseInt(jsonObj.get("EntryId").toString());
                                    String Image = jsonObj.get("ImageData").toString();
                                    String EntryType = jsonObj.get("EntryType").toString();
                                    // Base64.DEFAULT accepts line breaks inside the encoded text.
                                    byte[] decodedBytes = Base64.decode(Image, Base64.DEFAULT);
                                    try
                                    {
                                        // Save Image
                                        String path = getFilesDir().getAbsolutePath();
                                        File folder = new File(path + File.separator + "icons");
                                        // The icons folder is created on demand, so the first
                                        // image written on a fresh install does not fail for a
                                        // missing directory.
                                        if (!folder.exists())
                                        {
                                            folder.mkdirs();
                                        }
                                        if(EntryType.equals("FDP"))
                                        {
                                            FileOutputStream output = new FileOutputStream(String.format(path+"/icons/%d.jpg",
                                                     EntryId));
                                            output.write(decodedBytes);
                                            output.flush();
                                            output.close();
                                        }
                                        if(EntryType.equals("FLP"))
                                        {
                                            FileOutputStream output = new FileOutputStream(String.format(path+"/icons/L%d.jpg",
                                                    EntryId));
                                            output.write(decodedBytes);
                                            output.flush();
                                            output.close();
                                        }
                                    }
                                    catch (FileNotFoundException e) {

                                    }
                                    catch (IOException e) {

                                    }
                                }

                                if(ErrorCode.equals("NO_IMAGE_UPDATE"))
                                {

                                }

                                if(ErrorCode.equals("NO_IMAGES"))
                                {
                                    DisplayCustomToastMessage(Message);
                                }

                                if(ErrorCode.equals("DEVICE_NOT_ACTIVATED")) {
                                    DisplayCustomToastMessage(Message);
                                }

                                if(ErrorCode.equals("SQL_ERROR")) {
                                    DisplayCustomToastMessage(Message);
                                }
                            }
                            // Set after all rows are processed, even when rows carried error
                            // codes. A JSONException skips this line, so the loop's limit then
                            // ends the stage as failed.
                            GetImagesDone = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Volley", error.toString());
            }
        });

        // Allows up to 120000 ms per attempt with Volley's default retry count and backoff. The
        // sync loop keeps its own limit for this stage, from Timer 30 to 70.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonArrayRequest);

    }

    /**
     * Sends the last row of the local rf_settings table to get_rf_settings.php: antenna status and
     * power, the AntennaCombine value and UpdateStatus. With an empty table every value stays 0 or
     * "" and UPDATESTATUS is -1. The RF_SETTINGS_FOUND reply is then applied according to that
     * local UpdateStatus.
     */
    void GetRFSettings() {
        if (GlobalRFIQDeviceId == 0)
        {
            Toast.makeText(this, "This device does not have the correct permission. Please register device.", Toast.LENGTH_LONG).show();
            return;
        }
        Cursor FindRFSettings = mydb.getTableData("SELECT * FROM rf_settings ");
        Integer tUpdateStatus = -1;

        Integer cAnt1Status = 0;
        Integer cAnt2Status = 0;
        Integer cAnt3Status = 0;
        Integer cAnt4Status = 0;
        Integer cAnt1Power = 0;
        Integer cAnt2Power = 0;
        Integer cAnt3Power = 0;
        Integer cAnt4Power = 0;
        String AntennaCombine = "";

        // Each pass overwrites the variables, so with several rows the last row read is the one
        // sent.
        while (FindRFSettings.moveToNext()) {
            tUpdateStatus = FindRFSettings.getInt(FindRFSettings.getColumnIndex("UpdateStatus"));

            cAnt1Status = FindRFSettings.getInt(FindRFSettings.getColumnIndex("Ant1Status"));
            cAnt2Status = FindRFSettings.getInt(FindRFSettings.getColumnIndex("Ant2Status"));
            cAnt3Status = FindRFSettings.getInt(FindRFSettings.getColumnIndex("Ant3Status"));
            cAnt4Status = FindRFSettings.getInt(FindRFSettings.getColumnIndex("Ant4Status"));

            cAnt1Power = FindRFSettings.getInt(FindRFSettings.getColumnIndex("Ant1Power"));
            cAnt2Power = FindRFSettings.getInt(FindRFSettings.getColumnIndex("Ant2Power"));
            cAnt3Power = FindRFSettings.getInt(FindRFSettings.getColumnIndex("Ant3Power"));
            cAnt4Power = FindRFSettings.getInt(FindRFSettings.getColumnIndex("Ant4Power"));
            AntennaCombine = FindRFSettings.getString(FindRFSettings.getColumnIndex("AntennaCombine"));
        }
        FindRFSettings.close();
        // tUpdateStatus is reassigned in the loop, so it cannot be used inside the anonymous
        // listener. This unchanging copy is what the listener reads.
        Integer UpdateStatus = tUpdateStatus;
        String address = getAndroidId();
        String OS = android.os.Build.VERSION.RELEASE;
        String DeviceName = android.os.Build.DEVICE;
        String Model = android.os.Build.MODEL;
        String Product = android.os.Build.PRODUCT;
        url = baseUrl + "get_rf_settings.php";

        Map<String, String> params = new HashMap();
        params.put("MODEL", Model);
        params.put("OS", OS);
        params.put("DEVICE", DeviceName);
        params.put("PRODUCT", Product);
        params.put("MAC", address);
        params.put("DEVVERSION", globalThisVersion);
        params.put("DEVICEID", GlobalRFIQDeviceId.toString());

        params.put("PROFILEID",GlobalProfileId.toString());
        params.put("USERID", GlobalUserId.toString());
        params.put("A1S", cAnt1Status.toString());
        params.put("A2S", cAnt2Status.toString());
        params.put("A3S", cAnt3Status.toString());
        params.put("A4S", cAnt4Status.toString());
        params.put("A1P", cAnt1Power.toString());
        params.put("A2P", cAnt2Power.toString());
        params.put("A3P", cAnt3Power.toString());
        params.put("A4P", cAnt4Power.toString());
        params.put("ACOM", AntennaCombine);

        params.put("UPDATESTATUS", tUpdateStatus.toString());

        JSONObject PostJsonObj = new JSONObject(params);
        JSONArray PostJsonArrObj = new JSONArray();
        PostJsonArrObj.put(PostJsonObj);

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.POST, url, PostJsonArrObj,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // Loop through the array elements
                            for (int i = 0; i < response.length(); i++) {
                                // Get current json object
                                JSONObject jsonObj = response.getJSONObject(i);
                                Integer Result = Integer.parseInt(jsonObj.get("Result").toString());
                                String ErrorCode = jsonObj.get("ErrorCode").toString();
                                String Message = jsonObj.get("Message").toString();

                                if(ErrorCode.equals("RF_SETTINGS_FOUND"))
                                {
                                    Integer RFSettingFormId = Integer.parseInt(jsonObj.get("FormId").toString());
                                    Integer RFMode = Integer.parseInt(jsonObj.get("RFMode").toString());
                                    Integer Ant1Status = Integer.parseInt(jsonObj.get("Ant1Status").toString());
                                    Integer Ant2Status = Integer.parseInt(jsonObj.get("Ant2Status").toString());
                                    Integer Ant3Status = Integer.parseInt(jsonObj.get("Ant3Status").toString());
                                    Integer Ant4Status = Integer.parseInt(jsonObj.get("Ant4Status").toString());
                                    Integer TimeInZone= Integer.parseInt(jsonObj.get("TimeInZone").toString());
                                    Integer TimeOutZone = Integer.parseInt(jsonObj.get("TimeOutZone").toString());
                                    Integer Ant1Power = Integer.parseInt(jsonObj.get("Ant1Power").toString());
                                    Integer Ant2Power = Integer.parseInt(jsonObj.get("Ant2Power").toString());
                                    Integer Ant3Power = Integer.parseInt(jsonObj.get("Ant3Power").toString());
                                    Integer Ant4Power = Integer.parseInt(jsonObj.get("Ant4Power").toString());
                                    String RFPassword = jsonObj.get("RFPassword").toString();
                                    String AntennaCombine = jsonObj.get("AntennaCombine").toString();

                                    // UpdateStatus 0 overwrites the stored powers, statuses and
                                    // AntennaCombine with the server values. The RF password
                                    // changes only when the server sends a non-empty one.
                                    if(UpdateStatus == 0) //Update Power Settings
                                    {
                                        mydb.updateRFSettings(0,
                                                Ant1Power,
                                                Ant2Power,
                                                Ant3Power,
                                                Ant4Power,
                                                Ant1Status,
                                                Ant2Status,
                                                Ant3Status,
                                                Ant4Status,
                                                AntennaCombine);
                                        if(!RFPassword.equals(""))
                                        {
                                            mydb.updateRFPassword(0,RFPassword);
                                        }

                                    }
                                    // UpdateStatus 1 only sets the status back to 0; the server's
                                    // power values are not stored in this case.
                                    if(UpdateStatus == 1) //Reset Power Setting Requeste
                                    {
                                        mydb.updateRFSettingsStatus(0,0);
                                    }

                                    // With no local row, a new row is inserted with id 0, the
                                    // server's mode, zone times, statuses, powers, password and
                                    // AntennaCombine, and an update status of 0.
                                    if(UpdateStatus == -1) //New Power Settings
                                    {
                                        mydb.insertRFSettings(
                                                0,
                                                RFMode,
                                                Ant1Status,
                                                Ant2Status,
                                                Ant3Status,
                                                Ant4Status,
                                                TimeInZone,
                                                TimeOutZone,
                                                Ant1Power,
                                                Ant2Power,
                                                Ant3Power,
                                                Ant4Power,
                                                0,
                                                RFPassword,
                                                AntennaCombine);
                                    }



                                }

                                if(ErrorCode.equals("NO_RF_SETTINGS"))
                                {
                                    DisplayCustomToastMessage(Message);
                                }

                                if(ErrorCode.equals("DEVICE_NOT_ACTIVATED")) {
                                    DisplayCustomToastMessage(Message);
                                }

                                if(ErrorCode.equals("SQL_ERROR")) {
                                    DisplayCustomToastMessage(Message);
                                }
                            }
                            // Set after the whole response, which lets the loop release
                            // RFSettingsBusy and start the form data stage.
                            GetRFSettingsDone = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Volley", error.toString());
            }
        });

        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonArrayRequest);

    }

    /**
     * Replaces the local org structure with the rows from get_org_structure.php. The table is
     * emptied at the first ORG_STRUCTURE_FOUND row of a response. A response without such rows,
     * for example NO_ORG_UPDATE, leaves the cached structure as it was.
     */
    void GetOrgStructure() {
        if (GlobalRFIQDeviceId == 0)
        {
            Toast.makeText(this, "This device does not have the correct permission. Please register device.", Toast.LENGTH_LONG).show();
            return;
        }
        String address = getAndroidId();
        String OS = android.os.Build.VERSION.RELEASE;
        String DeviceName = android.os.Build.DEVICE;
        String Model = android.os.Build.MODEL;
        String Product = android.os.Build.PRODUCT;

        url = baseUrl + "get_org_structure.php";

        Map<String, String> params = new HashMap();
        params.put("MODEL", Model);
        params.put("OS", OS);
        params.put("DEVICE", DeviceName);
        params.put("PRODUCT", Product);
        params.put("MAC", address);
        params.put("DEVVERSION", globalThisVersion);
        params.put("DEVICEID", GlobalRFIQDeviceId.toString());
        params.put("PROFILEID",GlobalProfileId.toString());
        params.put("USERID", GlobalUserId.toString());
        if(FormsFound == false)
        {
            params.put("GETALL", "1");
        }
        JSONObject PostJsonObj = new JSONObject(params);
        JSONArray PostJsonArrObj = new JSONArray();
        PostJsonArrObj.put(PostJsonObj);

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.POST, url, PostJsonArrObj,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // Local to one response, so the table is cleared once per response
                            // rather than once per row.
                            boolean StructCleared = false;
                            // Loop through the array elements
                            for (int i = 0; i < response.length(); i++) {
                                // Get current json object
                                JSONObject jsonObj = response.getJSONObject(i);
                                Integer Result = Integer.parseInt(jsonObj.get("Result").toString());
                                String ErrorCode = jsonObj.get("ErrorCode").toString();
                                String Message = jsonObj.get("Message").toString();

                                if(ErrorCode.equals("ORG_STRUCTURE_FOUND"))
                                {
                                    Integer OrgStructureId =  Integer.parseInt(jsonObj.get("OrgStructureId").toString());
                                    Integer OrgLevelId =  Integer.parseInt(jsonObj.get("OrgLevelId").toString());
                                    Integer LevelOrder =  Integer.parseInt(jsonObj.get("LevelOrder").toString());
                                    String LevelName =  jsonObj.get("LevelName").toString();
                                    Integer LinkedOrgStructureId =  Integer.parseInt(jsonObj.get("LinkedOrgStructureId").toString());
                                    Integer SessionClientId =  Integer.parseInt(jsonObj.get("LinkedClientId").toString());

                                    if(StructCleared == false)
                                    {
                                        mydb.CustomQuery("DELETE FROM org_structure");
                                        StructCleared = true;
                                    }
                                    // After the clear, this check only skips an OrgStructureId
                                    // repeated within the same response, keeping its first row.
                                    Cursor resultSet = mydb.getTableData("Select * from org_structure where OrgStructureId =" + OrgStructureId.toString());
                                    if (resultSet != null )
                                    {
                                        if (resultSet.getCount() > 0)
                                        {
                                            //Exists --- Dont insert
                                            resultSet.close();
                                        }
                                        else
                                        {
                                            resultSet.close();
                                            mydb.insertOrgStructure(OrgStructureId,OrgLevelId,LevelName,LevelOrder,LinkedOrgStructureId,SessionClientId);
                                        }
                                    }
                                    else
                                    {
                                        resultSet.close();
                                        mydb.insertOrgStructure(OrgStructureId,OrgLevelId,LevelName,LevelOrder,LinkedOrgStructureId,SessionClientId);
                                    }
                                }

                                if(ErrorCode.equals("NO_ORG_UPDATE"))
                                {

                                }

                                if(ErrorCode.equals("NO_ORG_STRUCTURE"))
                                {
                                    DisplayCustomToastMessage(Message);
                                }

                                if(ErrorCode.equals("DEVICE_NOT_ACTIVATED")) {
                                    DisplayCustomToastMessage(Message);
                                }

                                if(ErrorCode.equals("SQL_ERROR")) {
                                    DisplayCustomToastMessage(Message);
                                }
                            }
                            // The loop allows this stage only from Timer 60 to 70, about ten
                            // steps, before reporting failure.
                            GetOrgStructureDone = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Volley", error.toString());
            }
        });

        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonArrayRequest);

    }

    /**
     * Fetches one page of employees from get_employee_pins.php, starting after LastEmployeeId.
     * Each EMPLOYEES_FOUND row replaces any stored row with the same EmployeeId and moves
     * GlobalLastEmployeeId forward, which the loop sends as the next cursor.
     */
    void GetEmployees(Integer LastEmployeeId) {
        if (GlobalRFIQDeviceId == 0)
        {
            Toast.makeText(this, "This device does not have the correct permission. Please register device.", Toast.LENGTH_LONG).show();
            return;
        }
        String address = getAndroidId();
        String OS = android.os.Build.VERSION.RELEASE;
        String DeviceName = android.os.Build.DEVICE;
        String Model = android.os.Build.MODEL;
        String Product = android.os.Build.PRODUCT;
        url = baseUrl + "get_employee_pins.php";
        Map<String, String> params = new HashMap();
        params.put("MODEL", Model);
        params.put("OS", OS);
        params.put("DEVICE", DeviceName);
        params.put("PRODUCT", Product);
        params.put("MAC", address);
        params.put("DEVVERSION", globalThisVersion);
        params.put("DEVICEID", GlobalRFIQDeviceId.toString());
        params.put("PROFILEID",GlobalProfileId.toString());
        params.put("USERID", GlobalUserId.toString());

        params.put("LASTEMPLOYEEID", LastEmployeeId.toString());
        if(FormsFound == false)
        {
            params.put("GETALL", "1");
        }
        JSONObject PostJsonObj = new JSONObject(params);
        JSONArray PostJsonArrObj = new JSONArray();
        PostJsonArrObj.put(PostJsonObj);

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.POST, url, PostJsonArrObj,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // Loop through the array elements
                            for (int i = 0; i < response.length(); i++) {
                                // Get current json object
                                JSONObject jsonObj = response.getJSONObject(i);
                                Integer Result = Integer.parseInt(jsonObj.get("Result").toString());
                                String ErrorCode = jsonObj.get("ErrorCode").toString();
                                String Message = jsonObj.get("Message").toString();

                                if(ErrorCode.equals("EMPLOYEES_FOUND"))
                                {
                                    //Update Counters
                                    GlobalEmployeeDownloadCount++;
                                    if(jsonObj.has("TotalRows"))
                                    {
                                        Integer TotalRows = Integer.parseInt(jsonObj.get("TotalRows").toString());
                                        if(TotalRows > 0)
                                        {
                                            GlobalTotalEmployeeData = TotalRows;
                                        }
                                    }

                                    Integer EmployeeId = Integer.parseInt(jsonObj.get("EmployeeId").toString());
                                    String FirstName = jsonObj.get("FirstName").toString();
                                    String LastName = jsonObj.get("LastName").toString();
                                    String PinCode = jsonObj.get("PinCode").toString();
                                    String TagNumber = jsonObj.get("TagNumber").toString();
                                    String CustomData = jsonObj.get("CustomData").toString();

                                    // Deleting and then inserting by EmployeeId makes the row a
                                    // replace, so fetching the same employee twice leaves one row.
                                    mydb.CustomQuery("DELETE FROM employee_data WHERE EmployeeId = " + EmployeeId);

                                    mydb.insertEmployeeData(EmployeeId, FirstName, LastName,PinCode,TagNumber, CustomData);
                                    GlobalLastEmployeeId = EmployeeId;
                                }

                                if(ErrorCode.equals("NO_EMPLOYEES_FOUND"))
                                {
                                    DisplayCustomToastMessage(Message);
                                }

                                if(ErrorCode.equals("DEVICE_NOT_ACTIVATED")) {
                                    DisplayCustomToastMessage(Message);
                                }

                                if(ErrorCode.equals("USER_NOT_LINKED")) {
                                    DisplayCustomToastMessage(Message);
                                }

                                if(ErrorCode.equals("SQL_ERROR")) {
                                    DisplayCustomToastMessage(Message);
                                }
                            }
                            GetEmployeesDone = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Volley", error.toString());
            }
        });

        // Employee pages allow 20000 ms per attempt, against 120000 ms for the other fetches.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonArrayRequest);

    }

    /**
     * Fetches one page of assets from get_assets.php, starting after LastEntryId. Each ASSET_FOUND
     * row is stored by AssetId, replacing an earlier row. AssetData arrives base64-encoded and is
     * stored as UTF-8 text.
     */
    void GetAssets(Integer LastEntryId) {
        if (GlobalRFIQDeviceId == 0)
        {
            Toast.makeText(this, "This device does not have the correct permission. Please register device.", Toast.LENGTH_LONG).show();
            return;
        }
        String address = getAndroidId();
        String OS = android.os.Build.VERSION.RELEASE;
        String DeviceName = android.os.Build.DEVICE;
        String Model = android.os.Build.MODEL;
        String Product = android.os.Build.PRODUCT;
        url = baseUrl + "get_assets.php";
        Map<String, String> params = new HashMap();
        params.put("MODEL", Model);
        params.put("OS", OS);
        params.put("DEVICE", DeviceName);
        params.put("PRODUCT", Product);
        params.put("MAC", address);
        params.put("DEVVERSION", globalThisVersion);
        params.put("DEVICEID", GlobalRFIQDeviceId.toString());
        params.put("PROFILEID",GlobalProfileId.toString());
        params.put("USERID", GlobalUserId.toString());

        params.put("LASTENTRYID", LastEntryId.toString());
        if(FormsFound == false)
        {
            params.put("GETALL", "1");
        }
        JSONObject PostJsonObj = new JSONObject(params);
        JSONArray PostJsonArrObj = new JSONArray();
        PostJsonArrObj.put(PostJsonObj);

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.POST, url, PostJsonArrObj,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // Loop through the array elements
                            for (int i = 0; i < response.length(); i++) {
                                // Get current json object
                                JSONObject jsonObj = response.getJSONObject(i);
                                Integer Result = Integer.parseInt(jsonObj.get("Result").toString());
                                String ErrorCode = jsonObj.get("ErrorCode").toString();
                                String Message = jsonObj.get("Message").toString();

                                if(ErrorCode.equals("ASSET_FOUND"))
                                {
                                    //Update Counters
                                    GlobalAssetDownloadCount++;
                                    if(jsonObj.has("TotalRows"))
                                    {
                                        Integer TotalRows = Integer.parseInt(jsonObj.get("TotalRows").toString());
                                        if(TotalRows > 0)
                                        {
                                            GlobalTotalAssets = TotalRows;
                                        }
                                    }

                                    Integer AssetId= Integer.parseInt(jsonObj.get("AssetId").toString());
                                    String AssetIdentifier = jsonObj.get("AssetIdentifier").toString();
                                    String AssetData = jsonObj.get("AssetData").toString();
                                    // Defaults used when the row has no AssetStatus or
                                    // AssetStatus_C key: status "NA" and colour "blue".
                                    String AssetStatus = "NA";
                                    String AssetStatusColor = "blue";
                                    // The last asset row of a page becomes the cursor for the next
                                    // page.
                                    GlobalLastEntryId = AssetId;

                                    if(jsonObj.has("AssetStatus"))
                                    {
                                        AssetStatus = jsonObj.get("AssetStatus").toString();
                                    }
                                    if(jsonObj.has("AssetStatus_C"))
                                    {
                                        AssetStatusColor = jsonObj.get("AssetStatus_C").toString();
                                    }

                                    byte[] data = Base64.decode(AssetData, Base64.DEFAULT);
                                    String AssetDataString = new String(data, StandardCharsets.UTF_8);

                                    // Delete-then-insert by AssetId, the same replace pattern used
                                    // for employees.
                                    mydb.CustomQuery("DELETE FROM asset_data WHERE AssetId = " + AssetId.toString());
                                    mydb.insertAssetData(AssetId,AssetIdentifier,AssetDataString,AssetStatus,AssetStatusColor);

                                }

                                if(ErrorCode.equals("NO_ASSETS"))
                                {
                                    DisplayCustomToastMessage(Message);
                                }

                                if(ErrorCode.equals("NO_ASSET_UPDATE"))
                                {
                                    DisplayCustomToastMessage(Message);
                                }

                                if(ErrorCode.equals("DEVICE_NOT_ACTIVATED")) {
                                    DisplayCustomToastMessage(Message);
                                }

                                if(ErrorCode.equals("USER_NOT_LINKED")) {
                                    DisplayCustomToastMessage(Message);
                                }

                                if(ErrorCode.equals("NO_ASSET_DB")) {
                                    DisplayCustomToastMessage(Message);
                                }

                                if(ErrorCode.equals("ASSET_TABLE_INCOMPLETE")) {
                                    DisplayCustomToastMessage(Message);
                                }

                                if(ErrorCode.equals("SQL_ERROR")) {
                                    DisplayCustomToastMessage(Message);
                                }
                            }
                            GetAssetsDone = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Volley", error.toString());
            }
        });

        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonArrayRequest);

    }

    /**
     * Fetches one page of forms from get_mobile_forms.php, starting after LastFormId. DELETE_FORMS
     * rows remove the listed forms and their fields. FORMS_FOUND rows update or insert the form,
     * drop its cached fields and add its id to FormIds, which the form data stage then uses.
     */
    void GetForms(Integer LastFormId) {
        if (GlobalRFIQDeviceId == 0)
        {
            Toast.makeText(this, "This device does not have the correct permission. Please register device.", Toast.LENGTH_LONG).show();
            return;
        }
        String address = getAndroidId();
        String OS = android.os.Build.VERSION.RELEASE;
        String DeviceName = android.os.Build.DEVICE;
        String Model = android.os.Build.MODEL;
        String Product = android.os.Build.PRODUCT;
        url = baseUrl + "get_mobile_forms.php";
        Map<String, String> params = new HashMap();
        params.put("MODEL", Model);
        params.put("OS", OS);
        params.put("DEVICE", DeviceName);
        params.put("PRODUCT", Product);
        params.put("MAC", address);
        params.put("DEVVERSION", globalThisVersion);
        params.put("DEVICEID", GlobalRFIQDeviceId.toString());
        params.put("PROFILEID",GlobalProfileId.toString());
        params.put("USERID", GlobalUserId.toString());
        params.put("LASTFORMID", LastFormId.toString());
        if(FormsFound == false)
        {
            params.put("GETALL", "1");
        }

        JSONObject PostJsonObj = new JSONObject(params);
        JSONArray PostJsonArrObj = new JSONArray();
        PostJsonArrObj.put(PostJsonObj);

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.POST, url, PostJsonArrObj,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // Loop through the array elements
                            for (int i = 0; i < response.length(); i++) {
                                // Get current json object
                                JSONObject jsonObj = response.getJSONObject(i);
                                Integer Result = Integer.parseInt(jsonObj.get("Result").toString());
                                String ErrorCode = jsonObj.get("ErrorCode").toString();
                                String Message = jsonObj.get("Message").toString();

                                if(ErrorCode.equals("DELETE_FORMS"))
                                {
                                    // joinIds keeps only integer ids, so FormIdList "4,8" deletes
                                    // forms 4 and 8 together with their field rows.
                                    String FormIdList = joinIds(jsonObj.get("FormIdList").toString());
                                    mydb.CustomQuery("DELETE FROM mobile_form_data WHERE FormId IN (" + FormIdList +")");
                                    mydb.CustomQuery("DELETE FROM mobile_forms WHERE FormId IN (" + FormIdList +")");
                                }

                                if(ErrorCode.equals("FORMS_FOUND"))
                                {
                                    //Update Counters
                                    GlobalFormDownloadCount++;
                                    if(jsonObj.has("TotalRows"))
                                    {
                                        Integer TotalRows = Integer.parseInt(jsonObj.get("TotalRows").toString());
                                        if(TotalRows > 0)
                                        {
                                            GlobalTotalFormData = TotalRows;
                                        }
                                    }

                                    Integer FormId = Integer.parseInt(jsonObj.get("FormId").toString());
                                    Integer ProfileId = Integer.parseInt(jsonObj.get("ProfileId").toString());
                                    Integer FormTypeId = Integer.parseInt(jsonObj.get("FormTypeId").toString());
                                    String FormName = jsonObj.get("FormName").toString();
                                    Integer ParentFormId= Integer.parseInt(jsonObj.get("ParentFormId").toString());
                                    Integer Status = Integer.parseInt(jsonObj.get("Status").toString());
                                    Integer SortOrder = Integer.parseInt(jsonObj.get("SortOrder").toString());
                                    Integer ParentEntryId = Integer.parseInt(jsonObj.get("ParentEntryId").toString());
                                    Integer PositionTop = Integer.parseInt(jsonObj.get("PositionTop").toString());
                                    Integer PositionLeft = Integer.parseInt(jsonObj.get("PositionLeft").toString());
                                    Integer FormLevel = Integer.parseInt(jsonObj.get("FormLevel").toString());
                                    GlobalLastFormId = FormId;


                                    // Example: rows with ids 5, 9 and 12 give FormIds "5,9,12" and
                                    // FCount 3. FCount and FormIds are reset only when the stage
                                    // starts, so later pages append to the same list.
                                    if(FCount == 0) // First Time Create List of FormId's
                                    {
                                        FormIds = FormId.toString();
                                        FCount++;
                                    } else
                                    {
                                        FormIds +=  "," +FormId.toString();
                                        FCount++;
                                    }


                                    // The form's old fields are removed here so that fields
                                    // deleted on the server disappear. GetFormData refills them
                                    // because this form's id is now in FormIds.
                                    mydb.CustomQuery("DELETE FROM mobile_form_data WHERE FormId IN (" + FormId.toString() + ")");
                                    Cursor resultSet = mydb.getTableData("Select * from mobile_forms where FormId =" + FormId.toString());
                                    if (resultSet != null )
                                    {
                                        if (resultSet.getCount() > 0)
                                        {
                                            //Exists --- Update
                                            resultSet.close();

                                            mydb.updateForms(FormId, ProfileId, FormTypeId, FormName,ParentFormId,Status,SortOrder,ParentEntryId,PositionTop,PositionLeft,FormLevel);
                                        }
                                        else
                                        {
                                            resultSet.close();
                                            mydb.insertForms(FormId, ProfileId, FormTypeId, FormName, ParentFormId,Status,SortOrder,ParentEntryId,PositionTop,PositionLeft,FormLevel);
                                        }
                                    }
                                    else
                                    {
                                        resultSet.close();
                                        mydb.insertForms(FormId, ProfileId, FormTypeId, FormName, ParentFormId,Status,SortOrder,ParentEntryId,PositionTop,PositionLeft,FormLevel);
                                    }
                                }

                                if(ErrorCode.equals("NO_FORMS"))
                                {
                                    DisplayCustomToastMessage(Message);
                                }

                                if(ErrorCode.equals("NO_FORMS_UPDATE"))
                                {
                                    DisplayCustomToastMessage(Message);
                                }

                                if(ErrorCode.equals("DEVICE_NOT_ACTIVATED")) {

                                    DisplayCustomToastMessage(Message);
                                }

                                if(ErrorCode.equals("SQL_ERROR")) {
                                    DisplayCustomToastMessage(Message);
                                }
                            }
                            // The loop reads this flag to compare the download count with
                            // TotalRows and decide whether to request another page.
                            GetFormsDone = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Volley", error.toString());
            }
        });

        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonArrayRequest);

    }

    /**
     * Fetches one page of form fields from get_mobile_forms_data.php for the forms listed in
     * FormIds, starting after LastEntryId. It sends FORMIDS instead of PROFILEID. Each
     * FORM_DATA_FOUND row updates or inserts the field by EntryId.
     */
    void GetFormData(Integer LastEntryId)
    {
        if (GlobalRFIQDeviceId == 0)
        {
            Toast.makeText(this, "This device does not have the correct permission. Please register device.", Toast.LENGTH_LONG).show();
            return;
        }
        String address = getAndroidId();
        String OS = android.os.Build.VERSION.RELEASE;
        String DeviceName = android.os.Build.DEVICE;
        String Model = android.os.Build.MODEL;
        String Product = android.os.Build.PRODUCT;
        url = baseUrl + "get_mobile_forms_data.php";

        if(FormIds == "")
        {
            GetFormDataDone = true;
            return;
        }

        Map<String, String> params = new HashMap();
        params.put("MODEL", Model);
        params.put("OS", OS);
        params.put("DEVICE", DeviceName);
        params.put("PRODUCT", Product);
        params.put("MAC", address);
        params.put("DEVVERSION", globalThisVersion);
        params.put("DEVICEID", GlobalRFIQDeviceId.toString());
        // FORMIDS holds only the forms returned by this sync's forms stage, so fields of unchanged
        // forms are not requested again.
        params.put("FORMIDS", FormIds);
        params.put("USERID", GlobalUserId.toString());
        params.put("LASTENTRYID", LastEntryId.toString());
        if(FormsFound == false)
        {
            params.put("GETALL", "1");
        }
        JSONObject PostJsonObj = new JSONObject(params);
        JSONArray PostJsonArrObj = new JSONArray();
        PostJsonArrObj.put(PostJsonObj);

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.POST, url, PostJsonArrObj,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // Loop through the array elements
                            for (int i = 0; i < response.length(); i++) {
                                // Get current json object
                                JSONObject jsonObj = response.getJSONObject(i);
                                Integer Result = Integer.parseInt(jsonObj.get("Result").toString());
                                String ErrorCode = jsonObj.get("ErrorCode").toString();
                                String Message = jsonObj.get("Message").toString();

                                if(ErrorCode.equals("FORM_DATA_FOUND"))
                                {
                                    //Update Counters
                                    GlobalFormDataDownloadCount++;
                                    if(jsonObj.has("TotalRows"))
                                    {
                                        Integer TotalRows = Integer.parseInt(jsonObj.get("TotalRows").toString());
                                        if(TotalRows > 0)
                                        {
                                            GlobalTotalFormDataEntries = TotalRows;
                                        }
                                    }

                                    Integer EntryId =  Integer.parseInt(jsonObj.get("EntryId").toString());
                                    Integer FormId =  Integer.parseInt(jsonObj.get("FormId").toString());
                                    Integer FieldTypeId =  Integer.parseInt(jsonObj.get("FieldTypeId").toString());
                                    String FieldLabel =  jsonObj.get("FieldLabel").toString();
                                    // The last field row of a page is the cursor for the next
                                    // page.
                                    GlobalLastFormDataEntryId  = EntryId;
                                    String ItemValue  = "";
                                    if(FieldLabel.equals("Sync Data"))
                                    {
                                    }
                                    Integer SortOrder =  Integer.parseInt(jsonObj.get("SortOrder").toString());
                                    String ImageUrl =  jsonObj.get("ImageUrl").toString();
                                    Integer ImageWidth =  Integer.parseInt(jsonObj.get("ImageWidth").toString());
                                    Integer ImageHeight =  Integer.parseInt(jsonObj.get("ImageHeight").toString());
                                    Integer Visible =  Integer.parseInt(jsonObj.get("Visible").toString());
                                    String DefaultValue =  jsonObj.get("DefaultValue").toString();
                                    Integer Status =  Integer.parseInt(jsonObj.get("Status").toString());
                                    String IconUrl =  jsonObj.get("IconUrl").toString();
                                    Integer EventTypeId =  Integer.parseInt(jsonObj.get("EventTypeId").toString());
                                    Integer PositionTop =  Integer.parseInt(jsonObj.get("PositionTop").toString());
                                    Integer PositionLeft =  Integer.parseInt(jsonObj.get("PositionLeft").toString());
                                    Integer TargetFormId =  Integer.parseInt(jsonObj.get("TargetFormId").toString());
                                    Integer ListId =  Integer.parseInt(jsonObj.get("ListId").toString());
                                    Integer BottomLimit =  Integer.parseInt(jsonObj.get("BottomLimit").toString());
                                    Integer TopLimit =  Integer.parseInt(jsonObj.get("TopLimit").toString());
                                    Integer Required =  Integer.parseInt(jsonObj.get("Required").toString());
                                    ItemValue =  jsonObj.get("ItemValue").toString();

                                    // An EntryId that already exists is updated; a new one is
                                    // inserted. Fields of forms listed in FormIds were already
                                    // deleted in the forms stage, so for those forms this is
                                    // normally an insert.
                                    Cursor resultSet = mydb.getTableData("Select * from mobile_form_data where EntryId =" + EntryId.toString());
                                    if (resultSet != null )
                                    {
                                        if (resultSet.getCount() > 0)
                                        {
                                            //Exists --- Update
                                            resultSet.close();

                                            if(FormId == 265)
                                            {

                                            }

                                            mydb.updateFormData(EntryId, FormId,FieldTypeId,FieldLabel,SortOrder,ImageUrl,ImageWidth,ImageHeight,Visible,DefaultValue,Status,IconUrl,EventTypeId,PositionTop,PositionLeft,TargetFormId,ListId,BottomLimit,TopLimit,Required,ItemValue);
                                        }
                                        else
                                        {
                                            resultSet.close();
                                            mydb.insertFormData(EntryId, FormId,FieldTypeId,FieldLabel,SortOrder,ImageUrl,ImageWidth,ImageHeight,Visible,DefaultValue,Status,IconUrl,EventTypeId,PositionTop,PositionLeft,TargetFormId,ListId,BottomLimit,TopLimit,Required,ItemValue);
                                        }
                                    }
                                    else
                                    {
                                        resultSet.close();
                                        mydb.insertFormData(EntryId, FormId,FieldTypeId,FieldLabel,SortOrder,ImageUrl,ImageWidth,ImageHeight,Visible,DefaultValue,Status,IconUrl,EventTypeId,PositionTop,PositionLeft,TargetFormId,ListId,BottomLimit,TopLimit,Required,ItemValue);
                                    }
                                }

                                if(ErrorCode.equals("NO_FORM_DATA"))
                                {
                                    DisplayCustomToastMessage(Message);
                                }

                                if(ErrorCode.equals("DEVICE_NOT_ACTIVATED")) {
                                    DisplayCustomToastMessage(Message);
                                }

                                if(ErrorCode.equals("SQL_ERROR")) {
                                    DisplayCustomToastMessage(Message);
                                }
                            }
                            // The loop allows each page from Timer 90 up to 300 before failing.
                            GetFormDataDone = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Volley", error.toString());
            }
        });

        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonArrayRequest);

    }

    /**
     * Fetches one page of visibility list items from get_visibility_list_data.php, starting after
     * LastItemId. The first row carrying a non-empty ListIds empties those lists once per
     * response. Items are then updated or inserted by ItemId.
     */
    void GetVisibilityListData(Integer LastItemId) {
        if (GlobalRFIQDeviceId == 0)
        {
            Toast.makeText(this, "This device does not have the correct permission. Please register device.", Toast.LENGTH_LONG).show();
            return;
        }
        String address = getAndroidId();
        String OS = android.os.Build.VERSION.RELEASE;
        String DeviceName = android.os.Build.DEVICE;
        String Model = android.os.Build.MODEL;
        String Product = android.os.Build.PRODUCT;
        url = baseUrl + "get_visibility_list_data.php";
        Map<String, String> params = new HashMap();
        params.put("MODEL", Model);
        params.put("OS", OS);
        params.put("DEVICE", DeviceName);
        params.put("PRODUCT", Product);
        params.put("MAC", address);
        params.put("DEVVERSION", globalThisVersion);
        params.put("DEVICEID", GlobalRFIQDeviceId.toString());
        params.put("PROFILEID",GlobalProfileId.toString());
        params.put("USERID", GlobalUserId.toString());
        params.put("LASTITEMID", LastItemId.toString());
        if(FormsFound == false)
        {
            params.put("GETALL", "1");
        }

        JSONObject PostJsonObj = new JSONObject(params);
        JSONArray PostJsonArrObj = new JSONArray();
        PostJsonArrObj.put(PostJsonObj);

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.POST, url, PostJsonArrObj,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // Local to one response, so the lists named in ListIds are emptied
                            // once per page, before that page's items are stored.
                            boolean ListsCleared = false;
                            // Loop through the array elements
                            for (int i = 0; i < response.length(); i++) {
                                // Get current json object
                                JSONObject jsonObj = response.getJSONObject(i);
                                Integer Result = Integer.parseInt(jsonObj.get("Result").toString());
                                String ErrorCode = jsonObj.get("ErrorCode").toString();
                                String Message = jsonObj.get("Message").toString();

                                if(ErrorCode.equals("VISIBILITY_LISTS_FOUND"))
                                {
                                    //Update Counters
                                    GlobalVisibilityListDownloadCount++;
                                    if(jsonObj.has("TotalRows"))
                                    {
                                        Integer TotalRows = Integer.parseInt(jsonObj.get("TotalRows").toString());
                                        if(TotalRows > 0)
                                        {
                                            GlobalTotalVisibilityListEntries = TotalRows;
                                        }
                                    }

                                    Integer ItemId =  Integer.parseInt(jsonObj.get("ItemId").toString());
                                    Integer ListId =  Integer.parseInt(jsonObj.get("ListId").toString());
                                    Integer FormId =  Integer.parseInt(jsonObj.get("FormId").toString());
                                    Integer EntryId =  Integer.parseInt(jsonObj.get("EntryId").toString());
                                    String ListIds = jsonObj.get("ListIds").toString();
                                    GlobalLastVisibilityListItemId = ItemId;

                                    if(!ListIds.equals("") && ListsCleared == false)
                                    {
                                        mydb.CustomQuery("DELETE FROM mobile_visibility_list_data WHERE ListId IN (" + joinIds(ListIds) + ")");
                                        ListsCleared = true;
                                    }

                                    Cursor resultSet = mydb.getTableData("Select * from mobile_visibility_list_data where ItemId =" + ItemId.toString());
                                    if (resultSet != null )
                                    {
                                        if (resultSet.getCount() > 0)
                                        {
                                            //Exists --- Update
                                            resultSet.close();
                                            mydb.updateVisibilityListData(ItemId,ListId,FormId,EntryId);
                                        }
                                        else
                                        {
                                            resultSet.close();
                                            mydb.insertVisibilityListData(ItemId,ListId,FormId,EntryId);
                                        }
                                    }
                                    else
                                    {
                                        resultSet.close();
                                        mydb.insertVisibilityListData(ItemId,ListId,FormId,EntryId);
                                    }
                                }

                                if(ErrorCode.equals("NO_VISIBILITY_LISTS_DATA"))
                                {
                                    // A response with no items still empties the lists named in
                                    // its ListIds, so lists emptied on the server also become
                                    // empty locally.
                                    String ListIds = jsonObj.get("ListIds").toString();

                                    if(!ListIds.equals("") && ListsCleared == false)
                                    {
                                        mydb.CustomQuery("DELETE FROM mobile_visibility_list_data WHERE ListId IN (" + joinIds(ListIds) + ")");
                                        ListsCleared = true;
                                    }

                                    DisplayCustomToastMessage(Message);
                                }

                                if(ErrorCode.equals("NO_VISIBILITY_LISTS_UDPATE"))
                                {
                                    DisplayCustomToastMessage(Message);
                                }

                                if(ErrorCode.equals("DEVICE_NOT_ACTIVATED")) {
                                    DisplayCustomToastMessage(Message);
                                }

                                if(ErrorCode.equals("SQL_ERROR")) {
                                    DisplayCustomToastMessage(Message);
                                }
                            }
                            // The loop allows this stage from Timer 300 up to 400 before failing.
                            GetVisibilityListDataDone = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Volley", error.toString());
            }
        });

        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonArrayRequest);

    }

    /**
     * Fetches one page of form list items from get_mobile_forms_list_data.php, starting after
     * LastItemId. The first FORM_LISTS_FOUND row with ListIds empties those lists once per
     * response. Items are then updated or inserted by ItemId.
     */
    void GetFormListData(Integer LastItemId) {
        if (GlobalRFIQDeviceId == 0)
        {
            Toast.makeText(this, "This device does not have the correct permission. Please register device.", Toast.LENGTH_LONG).show();
            return;
        }
        String address = getAndroidId();
        String OS = android.os.Build.VERSION.RELEASE;
        String DeviceName = android.os.Build.DEVICE;
        String Model = android.os.Build.MODEL;
        String Product = android.os.Build.PRODUCT;
        url = baseUrl + "get_mobile_forms_list_data.php";
        Map<String, String> params = new HashMap();
        params.put("MODEL", Model);
        params.put("OS", OS);
        params.put("DEVICE", DeviceName);
        params.put("PRODUCT", Product);
        params.put("MAC", address);
        params.put("DEVVERSION", globalThisVersion);
        params.put("DEVICEID", GlobalRFIQDeviceId.toString());
        params.put("PROFILEID",GlobalProfileId.toString());
        params.put("USERID", GlobalUserId.toString());
        params.put("LASTITEMID", LastItemId.toString());
        if(FormsFound == false)
        {
            params.put("GETALL", "1");
        }
        // The 'Select' rows are removed before the request is queued, so they are gone even if the
        // request fails.
        mydb.CustomQuery("DELETE FROM mobile_form_list_data WHERE ItemName= 'Select'"); //Delete Select Entries

        JSONObject PostJsonObj = new JSONObject(params);
        JSONArray PostJsonArrObj = new JSONArray();
        PostJsonArrObj.put(PostJsonObj);

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.POST, url, PostJsonArrObj,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // Local to one response, so the lists named in ListIds are cleared
                            // once per page.
                            boolean ListsCleared = false;
                            // Loop through the array elements
                            for (int i = 0; i < response.length(); i++) {
                                // Get current json object
                                JSONObject jsonObj = response.getJSONObject(i);
                                Integer Result = Integer.parseInt(jsonObj.get("Result").toString());
                                String ErrorCode = jsonObj.get("ErrorCode").toString();
                                String Message = jsonObj.get("Message").toString();

                                //Update Counters
                                GlobalFormListDownloadCount++;

                                if(ErrorCode.equals("FORM_LISTS_FOUND"))
                                {
                                    if(jsonObj.has("TotalRows"))
                                    {
                                        Integer TotalRows = Integer.parseInt(jsonObj.get("TotalRows").toString());
                                        if(TotalRows > 0)
                                        {
                                            GlobalTotalFormListData = TotalRows;
                                        }
                                    }

                                    Integer ItemId =  Integer.parseInt(jsonObj.get("ItemId").toString());
                                    Integer ListId =  Integer.parseInt(jsonObj.get("ListId").toString());
                                    String ItemValue =  jsonObj.get("ItemValue").toString();
                                    String ListIds = jsonObj.get("ListIds").toString();
                                    String ItemName = jsonObj.get("ItemName").toString();
                                    String Image = jsonObj.get("ImageFile").toString();
                                    String  ClientList  =  jsonObj.get("ClientList").toString();
                                    Integer SortOrder =  Integer.parseInt(jsonObj.get("SortOrder").toString());
                                    GlobalLastItemId = ItemId;

                                    if(!ListIds.equals("") && ListsCleared == false)
                                    {
                                        if(!ListIds.equals(""))
                                        {
                                            // The last character of ListIds is cut off before
                                            // joinIds, so "3,7," becomes "3,7".
                                            ListIds = ListIds.substring(0, ListIds.length() - 1);
                                        }
                                        mydb.CustomQuery("DELETE FROM mobile_form_list_data WHERE ListId IN (" + joinIds(ListIds) + ")");
                                        ListsCleared = true;
                                    }

                                    Cursor resultSet = mydb.getTableData("Select * from mobile_form_list_data where ItemId =" +ItemId.toString());
                                    if (resultSet != null )
                                    {
                                        if (resultSet.getCount() > 0)
                                        {
                                            //Exists --- Update
                                            resultSet.close();
                                            // The update call takes no ClientList; only the insert
                                            // calls pass it.
                                            mydb.updateFormListData(ItemId,ListId,ItemValue,ItemName,SortOrder,Image);
                                        }
                                        else
                                        {
                                            resultSet.close();
                                            mydb.insertFormListData(ItemId,ListId,ItemValue,ItemName,SortOrder,Image,ClientList);
                                        }
                                    }
                                    else
                                    {
                                        resultSet.close();
                                        mydb.insertFormListData(ItemId,ListId,ItemValue,ItemName,SortOrder,Image,ClientList);
                                    }
                                }

                                if(ErrorCode.equals("NO_FORM_LISTS_DATA"))
                                {
                                    DisplayCustomToastMessage(Message);
                                }

                                if(ErrorCode.equals("NO_FORM_LISTS_UDPATE"))
                                {
                                    DisplayCustomToastMessage(Message);
                                }

                                if(ErrorCode.equals("DEVICE_NOT_ACTIVATED")) {
                                    DisplayCustomToastMessage(Message);
                                }

                                if(ErrorCode.equals("SQL_ERROR")) {
                                    DisplayCustomToastMessage(Message);
                                }
                            }
                            // The loop allows this stage from Timer 200 up to 350 before failing.
                            GetFormListDataDone = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Volley", error.toString());
            }
        });

        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonArrayRequest);

    }

    /**
     * Registers or looks up this device at mobile_devices.php; it is the first request of every
     * sync. The first DEVICE_FOUND or DEVICE_INSERTED row stores the DeviceId and sets
     * DeviceUploadDone, which makes the loop call TestLogin. A network failure shows an error
     * dialog, closes the progress dialog and sets OfflineMode.
     */
    void UploadDeviceDetails() {

        String address = getAndroidId();
        String OS = android.os.Build.VERSION.RELEASE;
        String DeviceName = android.os.Build.DEVICE;
        String Model = android.os.Build.MODEL;
        String Product = android.os.Build.PRODUCT;

        url = baseUrl + "mobile_devices.php";
        // Settings.Global "device_name" is the device name the user can set. It replaces MODEL
        // when present and different from Build.MODEL.
        String CustomName = Settings.Global.getString(getContentResolver(), "device_name");

        if (CustomName != null && !CustomName.equals(Model))
        {
            Model = CustomName;
        }
        Map<String, String> params = new HashMap();
        params.put("MODEL", Model);
        params.put("OS", OS);
        params.put("DEVICE", DeviceName);
        params.put("PRODUCT", Product);
        params.put("MAC", address);
        params.put("DEVVERSION", globalThisVersion);


        JSONObject PostJsonObj = new JSONObject(params);
        JSONArray PostJsonArrObj = new JSONArray();
        PostJsonArrObj.put(PostJsonObj);


        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.POST, url, PostJsonArrObj,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        // A local flag, separate from the field of the same name, so only the
                        // first matching row of this response is stored.
                        boolean ResponseDone = false;
                        try {
                            // Loop through the array elements
                            for (int i = 0; i < response.length(); i++) {
                                // Get current json object
                                GlobalResponseDone = true;
                                OfflineMode = false;
                                JSONObject jsonObj = response.getJSONObject(i);
                                Integer Result = Integer.parseInt(jsonObj.get("Result").toString());
                                String ErrorCode = jsonObj.get("ErrorCode").toString();
                                String Message = jsonObj.get("Message").toString();

                                if((ErrorCode.equals("DEVICE_FOUND") || ErrorCode.equals("DEVICE_INSERTED")) && ResponseDone == false)
                                {
                                    Integer DeviceId = Integer.parseInt(jsonObj.get("DeviceId").toString());

                                    SharedPreferences sp = getSharedPreferences(LOGIN_PREFERENCES, MODE_PRIVATE);
                                    SharedPreferences.Editor myeditor = sp.edit();
                                    // The id is saved so that a restart can run the fetches with
                                    // it before a new device upload returns.
                                    myeditor.putInt("deviceid",DeviceId);
                                    GlobalRFIQDeviceId = DeviceId;
                                    myeditor.commit();

                                    DeviceUploadDone = true;
                                    ResponseDone = true;
                                }

                                if(ErrorCode.equals("USER_NOT_FOUND"))
                                {
                                    //Usernmae not known
                                }

                                if(ErrorCode.equals("DEVICE_NOT_ACTIVATED"))
                                {
                                }

                                if(ErrorCode.equals("PASSWORD_INVALID"))
                                {
                                    //Password invalid
                                }

                                if(ErrorCode.equals("ACCOUNT_DISABLED"))
                                {
                                }

                                if(ErrorCode.equals("SQL_ERROR"))
                                {
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Volley", error.toString());
                // error.getMessage() can be null, in which case the toast ends in "null".
                DisplayCustomToastMessage("GOING INTO OFFLINE MODE DUE TO: "+error.getMessage());
                showErrorDialog("Network error occurred. Please try again.");
                dismissProgressDialog();
                OfflineMode = true;
                GlobalResponseDone = true;

            }
        });

        // Allows 10000 ms per attempt. The loop separately gives up on the device check once Timer
        // reaches 30.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonArrayRequest);

    }




    /**
     * pDialog is created by onCreateDialog and is shared by the handler, the sync loop, the error
     * dialog and dismissProgressDialog.
     */
    private ProgressDialog pDialog;
    /**
     * Id of the managed progress dialog, used by showDialog, dismissDialog and onCreateDialog.
     */
    public static final int progress_bar_type = 0;
    /**
     * Set to true by the device upload callbacks, both for a response row and for an error.
     */
    boolean GlobalResponseDone = false;

    /**
     * Creates the managed progress dialog the first time showDialog asks for its id. Its maximum
     * of 700 matches the loop's Timer ceiling, so onProgressUpdate can pass Timer straight to
     * setProgress; Timer 350 fills half the bar. Cancelling is disabled, so only the code can
     * close it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {

            case progress_bar_type:
                pDialog = new ProgressDialog(this);

                pDialog.setMessage("Starting....");
                pDialog.setIndeterminate(false);
                pDialog.setMax(700);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setCancelable(false);
                pDialog.show();
                return pDialog;
            default:
                return null;
        }
    }




    //LAN MAC ADDRESS
    public static String loadFileAsString(String filePath) throws java.io.IOException {
        // Reads the whole file in chunks of up to 1024 characters; the buffer starts at 1000
        // characters and grows as needed.
        StringBuffer fileData = new StringBuffer(1000);
        BufferedReader reader = new BufferedReader(
                new FileReader(filePath));
        char[] buf = new char[1024];
        int numRead = 0;
        // read returns -1 at end of file. Only the numRead characters actually filled are
        // appended, so a short last chunk adds no leftover characters.
        while((numRead = reader.read(buf)) != -1){
            String readData = String.valueOf(buf, 0, numRead);
            fileData.append(readData);
        }
        reader.close();
        return fileData.toString();
    }

    /**
     * Reads eth0's address from sysfs, upper-cases it and keeps the first 17 characters.
     * "aa:bb:cc:dd:ee:ff\n" becomes "AA:BB:CC:DD:EE:FF", dropping the newline. An IOException is
     * printed and the method returns null.
     */
    public String getLanMacAddress() {
        try {
            return loadFileAsString("/sys/class/net/eth0/address")
                    .toUpperCase().substring(0, 17);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * ANDROID_ID from the secure settings. Every request sends it as MAC, and onCreate shows it as
     * the App Id.
     */
    public String getAndroidId() {
        return Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public void CloudMode(View v) {
        SharedPreferences global_sp = getSharedPreferences(GLOBAL_VARIABLES, MODE_PRIVATE);
        SharedPreferences.Editor ed = global_sp.edit();
        String CServ = global_sp.getString("CloudServer", "forms.server.example");
        ed.putString("GlobalServer", "https://" + CServ + "/rest/");
        ed.putInt("ServerMode",0);
        ed.commit();
        baseUrl = global_sp.getString("GlobalServer", "https://forms.server.example/rest/");
        txtMode.setText("Server: " + baseUrl);
    }

    public void LocalMode(View v) {
        final SharedPreferences global_sp = getSharedPreferences(GLOBAL_VARIABLES, MODE_PRIVATE);
        String LServ  = global_sp.getString("LocalServer", "forms.server.example");
        SharedPreferences.Editor ed = global_sp.edit();
        ed.putString("GlobalServer", "http://" + LServ + "/rest/");
        ed.putInt("ServerMode",1);
        ed.commit();
        baseUrl = global_sp.getString("GlobalServer", "https://forms.server.example/rest/");
        txtMode.setText("Server: " + baseUrl);
    }


    /**
     * Entry point of a sync. It counts the cached forms to set FormsFound, and so whether GETALL
     * is sent, and sets RFSettingsFound when any form exists. It then starts a new
     * GetAllProfileData and posts the device upload whose result the task's loop waits for.
     */
    public void Login(View v) {
        Cursor resultSet = mydb.getTableData("Select * from mobile_forms");
        Integer FormCount = 0;
        while (resultSet.moveToNext())
        {
            // Any cached form row sets RFSettingsFound to true, which later makes the loop run the
            // RF settings stage.
            RFSettingsFound = true;
            FormCount++;
        }
        if(FormCount > 0)
        {
            FormsFound = true;
        }
        else
        {
            FormsFound = false;
        }
        resultSet.close( );

        // A new task is created on every login because an AsyncTask instance can only be executed
        // once.
        getAllProfileDataTask = new GetAllProfileData();
        getAllProfileDataTask.execute();
        // Queued after execute, so onPreExecute has already shown the progress dialog on the UI
        // thread when the request goes out.
        UploadDeviceDetails();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the sync as a polling loop on a worker thread. Each stage starts when the previous
     * stage's Done or Block flag is set, and fails when Timer passes that stage's limit. The order
     * is device, login, images, org structure, forms, RF settings when any forms are cached, form
     * data, form lists, visibility lists, assets and employees. Any failure returns early and
     * leaves the user on the login screen.
     */
    class GetAllProfileData extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // showDialog builds the progress dialog through onCreateDialog the first time and
            // reuses the cached instance on later logins.
            showDialog(progress_bar_type);
        }

        @Override
        protected String doInBackground(String... params) {
            try {

                // Counts loop passes; every 1000 passes advance Timer by one.
                long total = 0;
                boolean GetFormsFunctionCalled = false;
                boolean GetFormDataFunctionCalled = false;
                boolean GetFormListDataCalled = false;
                boolean GetVisibilityListDataCalled = false;
                boolean GetOrgStructureFunctionCalled = false;
                boolean GetImagesFunctionCalled = false;
                boolean GetAssetsFunctionCalled = false;
                boolean GetEmployeeFunctionCalled = false;
                // Starts as true because Login queues UploadDeviceDetails itself right after
                // starting this task.
                boolean CheckDeviceFunctionCalled = true;
                boolean GetRFSettingsFunctionCalled = false;
                Integer LastItemId = 0;
                Integer LastAssetId = 0;
                Integer LastEmployeeId = 0;
                Integer LastFormId = 0;
                Integer LastFormDataEntryId = 0;
                Integer LastVisibilityItemId = 0;
                Integer Timer = 0;

                String MessageText = "";
                // Progress text goes through mHandler because this method runs off the UI thread
                // and the dialog may only be changed on it.
                Message progressMessage = mHandler.obtainMessage(SET_PROGRESS, "Checking Device Activation...");
                progressMessage.sendToTarget();

                // Clears the flags left by any earlier sync, so old results cannot advance this
                // run's stages.
                AllCallsMade = false;
                DeviceUploadDone = false;
                LoginFunctionCalled = false;
                LoginDone = false;
                GPSActivated = false;
                GetFormsDone = false;
                GetFormDataDone = false;
                GetFormListDataDone = false;
                GetVisibilityListDataDone = false;
                GetOrgStructureDone = false;
                GetImagesDone = false;
                GetAssetsDone = false;
                GetEmployeesDone = false;
                GetRFSettingsDone = false;

                // The Block flags are local to this run and mark paged stages as finished.
                // RFSettingsBusy holds back the form data stage while an RF settings request is
                // outstanding.
                Boolean RFSettingsBusy = false;
                Boolean BlockAssetDownloadDone = false;
                Boolean BlockFormListDataDownloadDone = false;
                Boolean BlockEmployeeDownloadDone = false;
                Boolean BlockFormsDownloadDone = false;
                Boolean BlockFormDataDownloadDone = false;
                Boolean BlockVisibilityListDownloadDone = false;

                // Timer advances one step per ~1000 loop passes; each stage fails once its step limit is reached
                while (Timer < 700)
                {
                    // The device upload callback sets DeviceUploadDone. Login is then tried once,
                    // with Timer moved to 5 so that the login limit of 10 gives about five steps.
                    if (DeviceUploadDone == true && LoginFunctionCalled == false)
                    {
                        progressMessage = mHandler.obtainMessage(SET_PROGRESS, "Confirming Login Details...");
                        progressMessage.sendToTarget();
                        LoginFunctionCalled = true;
                        Timer = 5;
                        TestLogin();
                    }

                    // Timer starts at 0, so the device check fails after about 30 steps. With a 1
                    // ms sleep per pass and 1000 passes per step, each step lasts at least about
                    // one second.
                    if (CheckDeviceFunctionCalled == true && DeviceUploadDone == false && Timer >= 30)
                    {
                        String SyncText = "Device Activation Check Failed";
                        progressMessage = mHandler.obtainMessage(SET_PROGRESS, SyncText);
                        progressMessage.sendToTarget();
                        DisplayCustomToastMessage(SyncText);
                        // The one-second pause keeps the failure text visible before the dialog
                        // closes. Returning null skips the success path, and onPostExecute
                        // dismisses the dialog.
                        Thread.sleep(1000);
                        pDialog.dismiss();
                        return null;
                    }

                    if (LoginFunctionCalled == true && LoginDone == false && Timer >= 10)
                    {
                        String SyncText = "Login Check Failed";
                        progressMessage = mHandler.obtainMessage(SET_PROGRESS, SyncText);
                        progressMessage.sendToTarget();
                        DisplayCustomToastMessage(SyncText);
                        Thread.sleep(1000);
                        pDialog.dismiss();
                        return null;
                    }

                    // Images start at Timer 30 and fail at 70, about 40 steps.
                    if (LoginDone == true && GetImagesFunctionCalled == false) { //Get Images
                        progressMessage = mHandler.obtainMessage(SET_PROGRESS, "Getting Images...");
                        progressMessage.sendToTarget();
                        GetImagesFunctionCalled = true;

                        Timer = 30;
                        GetImages();
                    }

                    if (GetImagesFunctionCalled == true && GetImagesDone == false && Timer >= 70)
                    {
                        String SyncText = "Get Images Failed";
                        progressMessage = mHandler.obtainMessage(SET_PROGRESS, SyncText);
                        progressMessage.sendToTarget();
                        DisplayCustomToastMessage(SyncText);
                        Thread.sleep(1000);
                        pDialog.dismiss();
                        return null;
                    }

                    // Org structure starts at Timer 60 and fails at 70.
                    if(GetImagesDone == true && GetOrgStructureFunctionCalled == false)
                    { //Get Org Structure
                        progressMessage = mHandler.obtainMessage(SET_PROGRESS, "Getting Org Structures...");
                        progressMessage.sendToTarget();
                        GetOrgStructureFunctionCalled = true;
                        Timer= 60;
                        GetOrgStructure();
                    }

                    if (GetOrgStructureFunctionCalled == true && GetOrgStructureDone == false && Timer >= 70)
                    {
                        String SyncText = "Get Org Structure Failed";
                        progressMessage = mHandler.obtainMessage(SET_PROGRESS, SyncText);
                        progressMessage.sendToTarget();
                        DisplayCustomToastMessage(SyncText);
                        Thread.sleep(1000);
                        pDialog.dismiss();
                        return null;
                    }

                    // The forms stage resets its counters, FormIds and FCount before the first
                    // page, so the ids from an earlier sync do not leak into FORMIDS.
                    if( GetOrgStructureDone == true && GetFormsFunctionCalled == false)
                    { //Get Forms
                        progressMessage = mHandler.obtainMessage(SET_PROGRESS, "Getting Forms...");
                        progressMessage.sendToTarget();
                        GetFormsFunctionCalled = true;
                        Timer = 70;
                        GlobalFormDownloadCount = 0;
                        GlobalTotalFormData = 0;
                        GlobalLastFormId = 0;
                        FormIds = "";
                        FCount = 0;
                        GetForms(0);
                    }

                    // After each page: when the count has reached TotalRows the stage ends; when
                    // the last id did not move since the previous page the stage also ends;
                    // otherwise the next page is requested from GlobalLastFormId. Example:
                    // TotalRows 250 and 100 rows per page give requests at count 100 and 200, then
                    // the stage ends at 250.
                    if (GetFormsFunctionCalled == true)
                    {
                        if(GetFormsDone == true) {
                            progressMessage = mHandler.obtainMessage(SET_PROGRESS, "Downloading Forms " + GlobalFormDownloadCount.toString() + " of " + GlobalTotalFormData.toString());
                            progressMessage.sendToTarget();
                            // When no TotalRows arrived, the total stays 0, so the first page
                            // already satisfies count >= total and the stage ends.
                            if(GlobalFormDownloadCount >= GlobalTotalFormData)
                            {
                                Timer = 70;
                                GetFormsDone = false;
                                BlockFormsDownloadDone = true;
                            }
                            else
                            {
                                // LastFormId is 0 on the first page, so a stalled cursor can only
                                // be detected from the second page on.
                                if(LastFormId.intValue() == GlobalLastFormId.intValue() && LastFormId !=0)
                                {
                                    GetFormsDone = false;
                                    BlockFormsDownloadDone = true;
                                }
                                else
                                {
                                    GetFormsDone = false;
                                    GetForms(GlobalLastFormId);
                                }
                                // Each page resets Timer to 70, so the limit of 90 applies to each
                                // page and not to the whole stage.
                                Timer =70;
                                LastFormId = GlobalLastFormId;
                            }
                        }
                        if (Timer >= 90 && BlockFormsDownloadDone == false)
                        {
                            String SyncText = "Get Forms Failed";
                            progressMessage = mHandler.obtainMessage(SET_PROGRESS, SyncText);
                            progressMessage.sendToTarget();
                            DisplayCustomToastMessage(SyncText);
                            Thread.sleep(1000);
                            pDialog.dismiss();
                            return null;
                        }
                    }

                    //Get RF Settings
                    if(BlockFormsDownloadDone == true && RFSettingsFound == true && GetRFSettingsFunctionCalled == false)
                    {
                        progressMessage = mHandler.obtainMessage(SET_PROGRESS, "Getting RF Settings...");
                        progressMessage.sendToTarget();
                        GetRFSettingsFunctionCalled = true;
                        Timer = 85;
                        GetRFSettings();
                        RFSettingsBusy = true;
                    }

                    if( RFSettingsFound == true)
                    {
                        // The RF stage starts at Timer 85, leaving about five steps before this
                        // check fails.
                        if (GetRFSettingsFunctionCalled == true && GetRFSettingsDone == false && Timer >= 90) {
                            String SyncText = "Get RF Settings Check Failed";
                            progressMessage = mHandler.obtainMessage(SET_PROGRESS, SyncText);
                            progressMessage.sendToTarget();
                            DisplayCustomToastMessage("Get RF Settings Failed");
                            Thread.sleep(1000);
                            pDialog.dismiss();
                            return null;
                        }
                        if(GetRFSettingsDone == true)
                        {
                            RFSettingsBusy = false;
                        }
                    }



                    // Form data waits for both the forms stage and any RF settings request. When
                    // RFSettingsFound is false, RFSettingsBusy stays false and this stage follows
                    // the forms stage directly.
                    if (BlockFormsDownloadDone == true && GetFormDataFunctionCalled == false && RFSettingsBusy == false)
                    {
                        progressMessage = mHandler.obtainMessage(SET_PROGRESS, "Getting Form Data Fields...");
                        progressMessage.sendToTarget();
                        GetFormDataFunctionCalled = true;
                        Timer = 90;
                        GlobalFormDataDownloadCount = 0;
                        GlobalTotalFormDataEntries = 0;
                        GlobalLastFormDataEntryId = 0;
                        GetFormData(0);
                    }

                    // Same paging rule as forms, with Timer reset to 90 on each page and a limit
                    // of 300. When FormIds was empty, GetFormData has already set its Done flag,
                    // so the stage ends on the first pass with count 0 and total 0.
                    if (GetFormDataFunctionCalled == true)
                    {
                        if(GetFormDataDone == true) {
                            progressMessage = mHandler.obtainMessage(SET_PROGRESS, "Downloading Form Data " + GlobalFormDataDownloadCount.toString() + " of " + GlobalTotalFormDataEntries.toString());
                            progressMessage.sendToTarget();
                            if(GlobalFormDataDownloadCount >= GlobalTotalFormDataEntries)
                            {
                                Timer = 90;
                                GetFormDataDone = false;
                                BlockFormDataDownloadDone = true;
                            }
                            else
                            {
                                if(LastFormDataEntryId.intValue() == GlobalLastFormDataEntryId.intValue() && LastFormDataEntryId !=0)
                                {
                                    GetFormDataDone = false;
                                    BlockFormDataDownloadDone = true;
                                }
                                else
                                {
                                    GetFormDataDone = false;
                                    GetFormData(GlobalLastFormDataEntryId);
                                }
                                Timer =90;
                                LastFormDataEntryId = GlobalLastFormDataEntryId;
                            }
                        }
                        if (Timer >= 300 && BlockFormDataDownloadDone == false)
                        {
                            String SyncText = "Get Form Data Fields Check Failed";
                            progressMessage = mHandler.obtainMessage(SET_PROGRESS, SyncText);
                            progressMessage.sendToTarget();
                            DisplayCustomToastMessage(SyncText);
                            Thread.sleep(1000);
                            pDialog.dismiss();
                            return null;
                        }
                    }


                    // Form lists start at Timer 200 with cleared counters; each page resets Timer
                    // to 200 against a limit of 350.
                    if (BlockFormDataDownloadDone == true && GetFormListDataCalled == false)
                    {
                        progressMessage = mHandler.obtainMessage(SET_PROGRESS, "Getting Form Lists...");
                        progressMessage.sendToTarget();
                        GetFormListDataCalled = true;
                        Timer = 200;
                        GlobalFormListDownloadCount = 0;
                        GlobalTotalFormListData = 0;
                        GlobalLastItemId = 0;

                        GetFormListData(0);
                    }

                    if(GetFormListDataCalled == true)
                    {
                        if(GetFormListDataDone == true)
                        {
                            progressMessage = mHandler.obtainMessage(SET_PROGRESS, "Downloading Form Lists "+ GlobalFormListDownloadCount.toString() + " of "  + GlobalTotalFormListData.toString());
                            progressMessage.sendToTarget();
                            if(GlobalFormListDownloadCount >= GlobalTotalFormListData)
                            {
                                Timer = 200;
                                GetFormListDataDone = false;
                                BlockFormListDataDownloadDone = true;
                            }
                            else
                            {
                                if(LastItemId.intValue() == GlobalLastItemId.intValue() && LastItemId !=0)
                                {
                                    GetFormListDataDone = false;
                                    BlockFormListDataDownloadDone = true;
                                }
                                else
                                {
                                    GetFormListDataDone = false;
                                    GetFormListData(GlobalLastItemId);
                                }
                                Timer =200;
                                LastItemId = GlobalLastItemId;
                            }
                        }

                        if (Timer >= 350 && BlockFormListDataDownloadDone == false)
                        {
                            String SyncText = "Get Form Lists Check Failed";
                            progressMessage = mHandler.obtainMessage(SET_PROGRESS, SyncText);
                            progressMessage.sendToTarget();
                            DisplayCustomToastMessage(SyncText);
                            Thread.sleep(1000);
                            pDialog.dismiss();
                            return null;
                        }
                    }


                    // Visibility lists start at Timer 300; each page resets Timer to 300 against a
                    // limit of 400.
                    if (BlockFormListDataDownloadDone == true && GetVisibilityListDataCalled == false)
                    {
                        progressMessage = mHandler.obtainMessage(SET_PROGRESS, "Getting Form Visibility Lists...");
                        progressMessage.sendToTarget();
                        GetVisibilityListDataCalled = true;
                        Timer= 300;
                        GlobalVisibilityListDownloadCount = 0;
                        GlobalTotalVisibilityListEntries = 0;
                        GlobalLastVisibilityListItemId = 0;
                        GetVisibilityListData(0);
                    }
                    if (GetVisibilityListDataCalled == true)
                    {
                        if (GetVisibilityListDataDone == true)
                        {
                            progressMessage = mHandler.obtainMessage(SET_PROGRESS, "Downloading Visibility Lists "+  GlobalVisibilityListDownloadCount.toString() + " of "  + GlobalTotalVisibilityListEntries.toString());
                            progressMessage.sendToTarget();
                            if(GlobalVisibilityListDownloadCount >= GlobalTotalVisibilityListEntries)
                            {
                                Timer = 300;
                                GetVisibilityListDataDone = false;
                                BlockVisibilityListDownloadDone = true;
                            }
                            else
                            {
                                if(LastVisibilityItemId.intValue() == GlobalLastVisibilityListItemId.intValue()  && LastVisibilityItemId != 0)
                                {
                                    GetVisibilityListDataDone = false;
                                    BlockVisibilityListDownloadDone = true;
                                }
                                else
                                {
                                    GetVisibilityListDataDone = false;
                                    GetVisibilityListData(GlobalLastVisibilityListItemId);
                                }
                                Timer =300;
                                LastVisibilityItemId = GlobalLastVisibilityListItemId;
                            }
                        }

                        if (Timer >= 400 && BlockVisibilityListDownloadDone == false)
                        {
                            String SyncText = "Get Visibility Lists Check Failed";
                            progressMessage = mHandler.obtainMessage(SET_PROGRESS, SyncText);
                            progressMessage.sendToTarget();
                            DisplayCustomToastMessage(SyncText);
                            Thread.sleep(1000);
                            pDialog.dismiss();
                            return null;
                        }
                    }


                    // Assets start at Timer 400; each page resets Timer to 400 against a limit of
                    // 500.
                    if (BlockVisibilityListDownloadDone == true && GetAssetsFunctionCalled  == false)
                    { //Get Assets
                        progressMessage = mHandler.obtainMessage(SET_PROGRESS, "Getting Assets...");
                        progressMessage.sendToTarget();
                        GetAssetsFunctionCalled = true;
                        Timer = 400;
                        GlobalAssetDownloadCount = 0;
                        GlobalTotalAssets = 0;
                        GlobalLastEntryId = 0;
                        GetAssets(0);
                    }

                    if (GetAssetsFunctionCalled == true)
                    {
                        if(GetAssetsDone == true)
                        {
                            progressMessage = mHandler.obtainMessage(SET_PROGRESS, "Downloading Assets " + GlobalAssetDownloadCount.toString() + " of " + GlobalTotalAssets.toString());
                            progressMessage.sendToTarget();
                            if(GlobalAssetDownloadCount >= GlobalTotalAssets)
                            {
                                Timer = 400;
                                GetAssetsDone = false;
                                BlockAssetDownloadDone = true;
                            }
                            else
                            {
                                if(LastAssetId.intValue() == GlobalLastEntryId.intValue() && LastAssetId != 0)
                                {
                                    GetAssetsDone = false;
                                    BlockAssetDownloadDone = true;
                                }
                                else
                                {
                                    GetAssetsDone = false;
                                    GetAssets(GlobalLastEntryId);
                                }
                                Timer =400;
                                LastAssetId = GlobalLastEntryId;
                            }
                        }
                        if (Timer >= 500 && BlockAssetDownloadDone == false)
                        {
                            String SyncText = "Get Assets Failed";
                            progressMessage = mHandler.obtainMessage(SET_PROGRESS, SyncText);
                            progressMessage.sendToTarget();
                            DisplayCustomToastMessage(SyncText);
                            Thread.sleep(1000);
                            pDialog.dismiss();
                            return null;
                        }
                    }


                    // Employees start at Timer 600; the failure check for this stage is at 699.
                    if (BlockAssetDownloadDone == true && GetEmployeeFunctionCalled == false) {
                        progressMessage = mHandler.obtainMessage(SET_PROGRESS, "Getting Employees...");
                        progressMessage.sendToTarget();
                        GetEmployeeFunctionCalled = true;
                        Timer = 600;
                        GlobalEmployeeDownloadCount = 0;
                        GlobalTotalEmployeeData = 0;
                        GlobalLastEmployeeId = 0;
                        GetEmployees(0);
                    }

                    if (GetEmployeeFunctionCalled == true)
                    {
                        if(GetEmployeesDone == true)
                        {
                            progressMessage = mHandler.obtainMessage(SET_PROGRESS, "Downloading Employees " + GlobalEmployeeDownloadCount.toString() + " of " + GlobalTotalEmployeeData.toString());
                            progressMessage.sendToTarget();
                            if(GlobalEmployeeDownloadCount >= GlobalTotalEmployeeData)
                            {
                                GetEmployees(GlobalLastEmployeeId);
                                Timer = 600;
                                GetEmployeesDone = false;
                                BlockEmployeeDownloadDone = true;
                            }
                            else
                            {
                                // A repeated last employee id from the second page on ends the
                                // stage instead of requesting the same page again.
                                if(LastEmployeeId.intValue() == GlobalLastEmployeeId.intValue() && LastEmployeeId !=0)
                                {
                                    GetEmployeesDone = false;
                                    BlockEmployeeDownloadDone = true;
                                }
                                else
                                {
                                    GetEmployeesDone = false;
                                    GetEmployees(GlobalLastEmployeeId);
                                }
                                Timer =600;
                                LastEmployeeId = GlobalLastEmployeeId;
                            }
                        }
                        if (Timer >= 699)
                        {
                            String SyncText = "Get Employees Failed";
                            progressMessage = mHandler.obtainMessage(SET_PROGRESS, SyncText);
                            progressMessage.sendToTarget();
                            DisplayCustomToastMessage(SyncText);
                            Thread.sleep(1000);
                            pDialog.dismiss();
                            return null;
                        }
                    }


                    // Setting Timer to 700 ends the while loop on its next check, and AllCallsMade
                    // lets the code after the loop open the forms screen.
                    if (BlockEmployeeDownloadDone == true)
                    {
                        Timer = 700;
                        AllCallsMade = true;
                    }
                    // Timer goes out as a string on every pass; onProgressUpdate parses it back to
                    // move the bar.
                    publishProgress("" + Timer);
                    total += 1;
                    // Example: after 1000 passes Timer goes from 70 to 71, and total starts
                    // counting again from 0.
                    if (total >= 1000) {
                        Timer++;
                        total = 0;

                    }
                    Thread.sleep(1);
                } // end while loop
                // Only a loop that ended through the employee stage reaches this call; every
                // failed stage returned before it.
                if(AllCallsMade == true)
                {
                    setGlobalStoredVariable(LOGIN_RESULT,MessageText, 0,true);
                }
            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
            }
            return null;
        }

        /**
         * Runs on the UI thread and sets the bar to the current Timer value out of the maximum of
         * 700.
         */
        protected void onProgressUpdate(String... progress) {
            // setting progress
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * Hides the managed progress dialog but keeps it cached, so the next login's showDialog
         * reuses it.
         */
        @Override
        protected void onPostExecute(String result) {
            dismissDialog(progress_bar_type);
        }
    }
































}
