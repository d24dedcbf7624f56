/*
 * Prepares the application's folders and configuration at startup. The constructor picks a
 * per-user data folder by operating system, loads /my.properties into static fields, then creates
 * reports, logs and profiles folders under that data folder and an empty profiles JSON file. Other
 * code reads the results through static fields and getters, so they hold their defaults until an
 * AppSettings object has been constructed. getGeoPosition returns the stored position from the
 * settings table, or asks a public geolocation service when none is stored.
 */
package quareTor;

import quareTor.helpers.ConnOrm;
import quareTor.helpers.CsWindow;
import quareTor.model.GeoPosKey;

import com.sun.javafx.PlatformUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * AppSettings class responsible for application Folder Structure
 * and reading the properties file
 * 
 *
 */



public class AppSettings {

    public static String appFolder = System.getProperty("user.dir");    //Katalog z którego jest uruchamiana aplikacja APP_HOME
    /**
     * On Windows this is the per-user local data folder; the constructor replaces it on Linux, Mac
     * and Windows XP, and it is null when the variable is unset.
     */
    public static String userDataFolder = System.getenv("LOCALAPPDATA");
    /**
     * Replaced by the name property from /my.properties when that property is non-empty.
     */
    public static String defaultDataDirName = "quareTor";
    public static String logsFolder = "log";
    public static String reportsFolder = "PDF Reports";
    public static String profilesFolder = "Profiles";
    public static String profileFile = "profileFile.json";

    /**
     * Set by the constructor to the profiles JSON path; it stays null if no data folder could be
     * made.
     */
    public static String JSONDirFile;
    public static String JSONSpecialDirFile;

    /**
     * These first point under appFolder and are moved under the user data folder once those
     * folders are made.
     */
    public static String defaultPdfDir;
    public static String defaultLogDir;
    public static String defaultSerializableDir;

    public static String uploadPath ="";

    public static String appName ="";
    public static String appVersion ="";
    
    public static String profileDirectory;

    private static String nameOfConsole;
    private static String nameOfDatabase;
    private static String nameOfCompany;
    private static String color ;
    private static String urlConsole;
    private static boolean createReport;
    private static boolean registrationUtility;
    private static String valueUtil;
    private static String currentUser;
    private static String configFileName;
    private static String adminEmail;
    private static boolean labStandUtility = false; // Domyślnie nieaktywne

    /**
     * Built when the class loads: the product-description strings for pl, fr and en, then the
     * shipping-bill strings in the same order, six entries in all.
     */
    public static final List<String> listExProfiles = createParamList();

    AppSettings() {

        // The uppercased name must equal exactly LINUX for the Linux branch to run.
        String osName = System.getProperty("os.name").toUpperCase();

        if(osName.equals("LINUX")) {
            addSystemPCSC();
            // Points at the usual per-user share folder under /home, built from the user.name
            // property.
            userDataFolder = "/home/" + System.getProperty("user.name") + "/.local/share";
        }

        // On a Mac the code-source path is only printed; the data folder becomes the user's home.
        if(PlatformUtil.isMac()){
            Path path = null;
            try {
                path = Paths.get(AppSettings.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                System.out.println(path.toAbsolutePath());
                System.out.println(path.toFile());
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            userDataFolder = System.getProperty("user.home");
        }

        defaultPdfDir = appFolder+File.separator+ reportsFolder;
        defaultLogDir = appFolder+File.separator+ logsFolder;
        defaultSerializableDir = appFolder + File.separator+ profilesFolder;

        // If the properties resource is missing, the stack trace is printed and the settings keep
        // their defaults.
        try {
            setFromProperty();
        } catch (IOException e) {
            e.printStackTrace();
        }

        //fix wrong position of data directory in Old OS
        String folderTemp = System.getProperty("os.name");

        // Windows XP keeps its data in a folder named data beside the application instead of the
        // per-user folder.
        switch (folderTemp){
            case "Windows XP":
                userDataFolder = appFolder;
                defaultDataDirName = "data";
                break;
        }

        // With no user data folder, no folders or profile file are made and JSONDirFile stays
        // null.
        if (userDataFolder != null) {
            folderTemp = createDir(userDataFolder + File.separator + defaultDataDirName);
            if (folderTemp != null) {
                userDataFolder = folderTemp;
                String folderTemp2 = createDir(userDataFolder + File.separator + reportsFolder);
                if (folderTemp2 !=  null) {
                    // createDir on an existing path returns the same path, so this second call
                    // leaves the value unchanged.
                    defaultPdfDir = createDir(folderTemp2);
                }
                String folderTemp3 = createDir(userDataFolder + File.separator + logsFolder);
                if (folderTemp3 != null) {
                    defaultLogDir = createDir(folderTemp3);
                }

                String serializableFolder = createDir(userDataFolder + File.separator + profilesFolder);
                if (serializableFolder != null) {
                    defaultSerializableDir = createDir(serializableFolder);
                    //Make a file with profiles
                    File file = new File(
                            JSONDirFile = serializableFolder + File.separator + profileFile);

                    // Both fields end up holding the same path to the profiles JSON file.
                    profileDirectory = JSONDirFile = serializableFolder + File.separator + profileFile;

                    try{
                        // createNewFile returns false when the file exists, so an existing
                        // profiles file is kept as it is.
                        boolean createFileIsTrue = file.createNewFile();
                        if(createFileIsTrue){
                            System.out.println("JSONFile created");
                        }
                    }
                    catch(IOException e){
                        System.err.println("Cannot create JSONFile ");
                    }


                }
            }

        }
    }

    private static List<String> createParamList() {
        List<String> array = new ArrayList<>();
        List<ResourceBundle> resourceBundles = Arrays.asList(
                ResourceBundle.getBundle("lang.quareTor", new Locale("pl")),
                ResourceBundle.getBundle("lang.quareTor", new Locale("fr")),
                ResourceBundle.getBundle("lang.quareTor", new Locale("en"))
        );
        resourceBundles.forEach(bundle -> array.add(bundle.getString("profile.__productDescription")));
        resourceBundles.forEach(bundle -> array.add(bundle.getString("profile.__shippingBill")));

        return array;
    }

    /**
     * Runs find over /usr and /lib and sets the first matching path as the
     * sun.security.smartcardio.library property, which the JDK smartcardio provider reads to
     * locate the PC/SC library. Reading stops at the first match, at an empty line or at end of
     * output; any failure is only printed.
     */
    private void addSystemPCSC() {
        try {
            String comm[]= {"find", "/usr", "/lib", "-name", "libpcsclite.so.1"};
            Process p = Runtime.getRuntime().exec(comm);
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null && !line.equals("")) {
                if(line.contains("libpcsclite.so.1")) {
                    System.setProperty("sun.security.smartcardio.library",line);
                    break;
                }
            }
            p.waitFor();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null only when a SecurityException is thrown; otherwise the path is returned even if
     * mkdirs did not create the folder.
     */
    private String createDir(String folderPath){
        File theDir = new File(folderPath);

        // if the directory does not exist, create it
        if (!theDir.exists()) {
            try{
                theDir.mkdirs();
            }
            catch(SecurityException e){
                return null;
            }
        }
        return folderPath;
    }

    /**
     * The pattern comes from the language bundle; for a pattern "Saved {0} files" and the argument
     * 3 the result is "Saved 3 files".
     */
    public static String returnFormattedString(String MESSAGE_KEY, Object... arg) {
        MessageFormat formatter = new MessageFormat("{0}");
        formatter.applyPattern(CsWindow.getLangBundle().getString( MESSAGE_KEY));
        return formatter.format(arg);
    }

    private void setFromProperty() throws IOException {


        InputStream is = getClass().getResourceAsStream( "/my.properties" );
        if (is==null) throw new IOException("Cannot find /my.properties resource file");
        Properties p = new Properties();
        p.load(is);
        appName = p.getProperty("name");
        appVersion = p.getProperty("version");
        nameOfConsole = p.getProperty("nameConsole");
        nameOfDatabase = p.getProperty("nameDataBase");
        nameOfCompany = p.getProperty("companyNameShort");
        color = p.getProperty("colorButtonSVG");
        urlConsole = p.getProperty("urlConsole");
        // parseBoolean gives false for a missing or non-"true" value, so absent flags switch
        // features off.
        createReport = Boolean.parseBoolean(p.getProperty("createReport"));
        valueUtil = p.getProperty("utilName");
        // A missing or empty utilName is replaced by a fixed fallback and a warning is printed.
        if (valueUtil == null || valueUtil.isEmpty()) {
            // Użyj domyślnego klucza, aby uniknąć błędu
            valueUtil = "<DEFAULT_ENCRYPTION_KEY>";
            System.err.println("Warning: utilName not found in properties file, using default encryption key");
        }
        adminEmail = p.getProperty("adminEmail");
        configFileName = p.getProperty("configFileName");
        registrationUtility = Boolean.parseBoolean(p.getProperty("loginUtility"));
        labStandUtility = Boolean.parseBoolean(p.getProperty("labStand", "false"));


        // This runs before the constructor makes the folders, so a non-empty name property becomes
        // the data folder name.
        if(appName != null && !appName.isEmpty()){
            defaultDataDirName = appName;
        }
    }
    /**
     * Sends a GET to the geolocation service and reads longitude and latitude from the JSON body.
     * String.valueOf turns a missing field into the text "null". Parse and I/O errors return an
     * empty Optional.
     */
    private static Optional<Map<GeoPosKey, String>> geoLocationFromApi() {
            Response response = null;
            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url("https://freegeoip.live/json/")
                        .get()
                        .addHeader("accept", "application/json")
                        .addHeader("content-type", "application/json")
                        .build();

                response = client.newCall(request).execute();
                String s = response.body().string();
                response.close();

                JSONParser jsonParser = new JSONParser();
                JSONObject jsonObject = (JSONObject) jsonParser.parse(s);
                Map<GeoPosKey, String> positionMap = new HashMap<>();
                positionMap.put(GeoPosKey.lon, String.valueOf(jsonObject.get("longitude")));
                positionMap.put(GeoPosKey.lat, String.valueOf(jsonObject.get("latitude")));

                return Optional.of(positionMap);

            } catch (ParseException | IOException e ) {
                return Optional.empty();
            } finally {
                if (response != null) {
                    response.close();
                }
            }
    }

    public static String getNameOfConsole() {
        return nameOfConsole;
    }

    public static String getNameOfDatabase() {
        return nameOfDatabase;
    }

    public static String getNameOfCompany() {
        return nameOfCompany;
    }

    public static String getColor() {
        return color;
    }

    public static String getUrlConsole() {
        return urlConsole;
    }

    public static boolean isCreateReport() {
        return createReport;
    }

    public static String getValueUtil() {
        return valueUtil;
    }

    public static String getCurrentUser() {
        return currentUser;
    }

    /**
     * Held only in this static field for the running process.
     */
    public static void setCurrentUser(String currentUser) {
        AppSettings.currentUser = currentUser;
    }

    public static String getConfigFileName() {
        return configFileName;
    }

    public static boolean isRegistrationUtility() {
        return registrationUtility;
    }

    public static String getAdminEmail() {
        return adminEmail;
    }

    public static Optional<Map<GeoPosKey, String>> getGeoPosition() {
        try{
            // Counts settings rows named lon; none stored means the service is asked instead.
            long count = ConnOrm.getDaoSettings().queryBuilder().where().eq("name", "lon").countOf();
            if(count == 0 ){
                // The service call runs asynchronously and is waited on for at most 2 seconds; a
                // timeout or failure gives an empty Optional.
                return CompletableFuture.supplyAsync(AppSettings::geoLocationFromApi).get(2, TimeUnit.SECONDS);
            }
            return geoLocationFromLastUserPos();
        }
        catch (InterruptedException | ExecutionException | TimeoutException | SQLException e) {
            return Optional.empty();
        }

    }

    /**
     * Reads the first stored lon and lat settings and returns them as a map keyed by GeoPosKey.
     */
    private static Optional<Map<GeoPosKey, String>> geoLocationFromLastUserPos() throws SQLException {

        String lon = ConnOrm.getDaoSettings().queryBuilder().where().eq("name", "lon").queryForFirst().getValue();
        String lat = ConnOrm.getDaoSettings().queryBuilder().where().eq("name", "lat").queryForFirst().getValue();

        Map<GeoPosKey, String> positionMap = new HashMap<>();
        positionMap.put(GeoPosKey.lon, lon);
        positionMap.put(GeoPosKey.lat, lat);

        return Optional.of(positionMap);
    }

    public static boolean isLabStandUtility() {
        return labStandUtility;
    }

}
