package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FileUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileUtils.class);


    private FileUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Copy a file from a local path to the files dir of the application
     *
     * @param application the instance of the main application
     * @param file        the source file to copy from
     * @param filename    the filename of the file
     * @throws IOException if an error occurs
     */
    public static void saveFile(final GalnenorApp application, final File file, final String filename) throws IOException {
        final File targetFile = new File(application.getBaseContext().getFilesDir(), filename);
        copy(file, targetFile);
    }

    /**
     * copy a source file to a target file
     *
     * @param source the source file to copy
     * @param target the target file
     * @throws IOException if an error occurs
     */
    public static void copy(final File source, final File target) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[1024];
            int length;
            while ((length = in.read(buf)) > 0) {
                out.write(buf, 0, length);
            }
        }
    }

    /**
     * Open an {@link InputStream} from a {@link Uri}
     *
     * @param activity  the activity whose content resolver is used
     * @param intentUri the {@link Uri} to read
     * @return the input stream
     * @throws FileNotFoundException if the file couldn't be found
     */
    public static InputStream getInputStreamFromFileUri(final Activity activity, final Uri intentUri) throws FileNotFoundException {
        if (intentUri.getAuthority() != null && intentUri.getAuthority().equals("com.speedsoftware.explorer.fileprovider")) {
            return getInputStreamForExplorerFileProvider(activity, intentUri);
        }

        return activity.getContentResolver().openInputStream(intentUri);
    }

    /**
     * Specific authority whose URI path is read directly from the file system first,
     * falling back to the ContentResolver on failure
     */
    private static InputStream getInputStreamForExplorerFileProvider(final Activity activity, final Uri intentUri) throws FileNotFoundException {
        try {
            return getInputStreamFromRootPath(intentUri);
        } catch (final Exception ex) {
            return activity.getContentResolver().openInputStream(intentUri);
        }
    }

    private static InputStream getInputStreamFromRootPath(final Uri intentUri) throws FileNotFoundException {
        String path = intentUri.getPath();

        if (path.startsWith("/root")) {
            path = path.replace("/root", "");
        }

        return getInputStreamFromFilePath(path);
    }

    private static InputStream getInputStreamFromFilePath(String path) throws FileNotFoundException {
        final File file = new File(path);

        return new BufferedInputStream(new FileInputStream(file));
    }

    /**
     * Load an {@link Object} from a file
     *
     * @param application the instance of the current application
     * @param filename    the filename of the {@link Object}
     * @return the {@link Object} if it exists
     */
    public static Object loadObjectFromLocalFile(final GalnenorApp application, final String filename) {

        Object deserialized = null;

        try (FileInputStream input = application.getApplicationContext().openFileInput(filename);
             ObjectInputStream objectInputStream = new ObjectInputStream(input)) {
            deserialized = objectInputStream.readObject();
        } catch (final Exception ex) {
            LOGGER.info(ex.getMessage());
        }

        return deserialized;
    }

    /**
     * Save an {@link Object} to a local file
     *
     * @param application the instance of the main application
     * @param object      the {@link Object} to store
     * @param filename    the filename of the {@link Object}
     */
    public static void saveObjectToLocalFile(final GalnenorApp application, final Object object, final String filename) {
        try (FileOutputStream outputStream = application.openFileOutput(filename, Context.MODE_PRIVATE);
             ObjectOutputStream objectStream = new ObjectOutputStream(outputStream)) {
            objectStream.writeObject(object);
            outputStream.getFD().sync();
        } catch (IOException ex) {
            ex.printStackTrace();
            LOGGER.info(ex.getMessage());
        }
    }

    /**
     * Copy {@link SharedPreferences} as a Json object into the given file, overwriting its content.
     * @param settingsFile the file to write to.
     * @param sharedPreferences SharedPreferences to be copied into file.
     */
    public static void copySharedPrefsToJson(File settingsFile, SharedPreferences sharedPreferences) {
        Map<String,?> keys = sharedPreferences.getAll();
        JSONObject jsonObject = new JSONObject();
        for(Map.Entry<String,?> entry : keys.entrySet()){
            try {
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                LOGGER.error("exception", e);
            }
        }
        //Save Json string to file
        try (FileWriter fileWriter = new FileWriter(settingsFile);) {
            fileWriter.write(jsonObject.toString());
        } catch (IOException e) {
            LOGGER.error("exception", e);
        }
    }

    /**
     * Parse the content of the backup file into a JsonObject and override local {@link SharedPreferences}.
     * Take this JsonObject and override the current settings.
     */
    public static void parseBackedUpSettingsToPreferences(SharedPreferences.Editor editor, File settingsFile){
        StringBuilder lastSettingsConfiguration;
        lastSettingsConfiguration = readBackupFile(settingsFile);
        parseJsonObjectToPreferences(editor, lastSettingsConfiguration);
    }

    private static StringBuilder readBackupFile(File settingsFile){
        StringBuilder stringBuilder = new StringBuilder();
        String string;
        try(BufferedReader bufferedReader = new BufferedReader(new FileReader(settingsFile))) {
            while ((string = bufferedReader.readLine())!= null){
                stringBuilder.append(string);
            }
        } catch (IOException e) {
            LOGGER.error("exception", e);
        }
        return stringBuilder;
    }

    private static void parseJsonObjectToPreferences(SharedPreferences.Editor editor, StringBuilder savedConfiguration){
        try {
            JSONObject jsonObject = new JSONObject(savedConfiguration.toString());
            Iterator<String> iterator = jsonObject.keys();
            //Parsing logic as shared preferences allow only the following to be read by {@link SharedPreferences) -> boolean, float, int, long, string
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value = jsonObject.get(key);
                if (value instanceof Boolean){
                    editor.putBoolean(key, (boolean) value);
                } else if (value instanceof Float){
                    editor.putFloat(key, (float) value);
                } else if (value instanceof Integer){
                    editor.putInt(key, (int)value);
                } else if (value instanceof Long){
                    editor.putLong(key, (long)value);
                } else if (value instanceof String){
                    if (isArray(key, (String) value)){
                        editor.putStringSet(key, getSetFromString((String) value));
                    } else {
                        editor.putString(key, (String) value);
                    }
                }
            }
            editor.apply();
        } catch (JSONException e) {
            LOGGER.error("Settings parse exception", e);
        }
    }

    /**
     * This method checks if an SharedPreferences value String is an array, i.e. it is enclosed in square brackets.
     * The key "menuButtons" is never treated as an array.
     * @param key The SharedPreferences key.
     * @param value The value that was read.
     * @return true if it is an array.
     */
    private static boolean isArray(String key, String value){
        return !Objects.equals(key, "menuButtons") && !value.isEmpty() && Objects.equals(value.charAt(0), '[') && Objects.equals(value.charAt(value.length() - 1), ']');
    }

    private static Set<String> getSetFromString(String value){
        value = value.replace("[", "").replace("]", "");
        String [] values = value.split(",");
        return new HashSet<>(Arrays.asList(values));
    }

    /**
     * Get the File where the backup should be saved.
     * @return a File where the backup should be saved
     */
    public static File getSettingsBackupFile(){
        File managementDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "galnenor");

        if (!managementDirectory.exists()){
            managementDirectory.mkdirs();
        }
        return new File(managementDirectory, "local_settings_backup_json.json");
    }
}
