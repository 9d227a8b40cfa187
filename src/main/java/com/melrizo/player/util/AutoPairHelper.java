/*
 * Provisions a device from files placed on shared storage and keeps a per-device UUID record.
 * applyAutoPair and getPairingCode both require the flashProvisioningEnabled resource and both
 * storage permissions. They then use findFlashData to locate the provisioning files and
 * loadConfigFile or ConfigFileIo to read them. Progress is kept as boolean flags in a JSON file,
 * auto_pair.txt, near the top of external storage; hasFlag reads the flags and markFlags sets
 * them, so a step that succeeded is not repeated. saveUuidToFile writes an encrypted JSON record
 * tied to the current serial number and MAC address, and getStoredUuid returns its UUID only while
 * both still match.
 */
package com.melrizo.player.util;

import app.health.BoolResources;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.melrizo.player.App;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.FlashDataX96;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AutoPairHelper {

    /**
     * Returns false when the flag file is missing, holds no valid JSON, or lacks the key. It also
     * returns false when no root folder can be found, because getAutoPairFile then throws and the
     * exception is swallowed here.
     */
    private static boolean hasFlag(Context context, String key) {
        boolean isSet = false;
        try {
            File file = getAutoPairFile(context);
            if (file.exists()) {
                String content = readFile(file);
                JSONObject jm = parseJsonOrEmpty(content);
                isSet = jm.optBoolean(key);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return isSet;
    }

    /**
     * Reads the existing flags, adds the key as true and rewrites the whole file, so earlier flags
     * are kept. If the old content is not valid JSON, the file is replaced by an object holding
     * only the new key. The first call creates the file through writeFile.
     */
    private static void markFlags(Context context, String key) {
        try {
            File file2 = getAutoPairFile(context);
            String content = null;
            if (file2.exists()) {
                content = readFile(file2);
            }

            JSONObject jm = parseJsonOrEmpty(content);
            jm.put(key, true);
            writeFile(file2, jm.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Applies Wi-Fi and time zone settings found on storage, and stops early when the feature is
     * disabled, the Wi-Fi config was already applied, or the device is already paired. A reboot
     * follows only when a Wi-Fi file was accepted during this call.
     */
    public static void applyAutoPair() {
        try {
            Context context = App.getInstance().getApplicationContext();
            boolean isPermissionOk = context.getResources().getBoolean(BoolResources.flashProvisioningEnabled)
                    && !lacksStoragePermission();

            if (!isPermissionOk) {
                return;
            }

            if (hasFlag(context, "config")) {
                return;
            }

            Device device = App.getInstance().sessionStore.getDevice();
            if (device != null && device.isPaired()) {
                return;
            }

            FlashDataX96 flashDataProvider = findFlashData(App.getInstance().getApplicationContext());
            // An empty sdcard path means findFlashData matched no provisioning file on any storage
            // volume, so there is nothing to apply.
            if (TextUtils.isEmpty(flashDataProvider.getSdcardPath())) {
                return;
            }

            boolean isConfigFileRead = false;
            if (!TextUtils.isEmpty(flashDataProvider.getWifiPath())) {
                String wifiPath = flashDataProvider.getWifiPath();
                File wifiConfigFile = new File(wifiPath);
                if (wifiConfigFile.exists()) {
                    String content = ConfigFileIo.readConfigFile(wifiPath);
                    if (!TextUtils.isEmpty(content)) {
                        // The "config" flag is set only when WifiConfigChecker accepts the
                        // content, so an empty or rejected file is tried again on the next call.
                        boolean isWifiValid = WifiConfigChecker.isValid(context, content);
                        if (isWifiValid) {
                            isConfigFileRead = true;
                            markFlags(context, "config");
                        }
                    }
                }
            }

            // The time zone step has its own flag and runs even when no Wi-Fi file was accepted.
            // It is marked only after a file with a "timezone" key was found.
            if (!hasFlag(context, "timezone")) {
                JSONObject jmTimeZone = loadConfigFile(flashDataProvider.getTimeZonePath());
                if (jmTimeZone != null && jmTimeZone.has("timezone")) {
                    String timeZoneId = jmTimeZone.optString("timezone");
                    SystemCommands.setTimeZone2(context, timeZoneId);
                    markFlags(context, "timezone");
                }
            }

            // The reboot comes last so that the time zone change and both flag writes above finish
            // before the device restarts.
            if (isConfigFileRead) {
                SystemCommands.reboot2(context);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Climbs two levels above the app-specific external files directory, then keeps climbing while
     * the folder is a directory the app can't write to. Returns null when no external files
     * directory is available; getAutoPairFile rejects a null or non-directory result.
     */
    private static File getExternalRoot(Context context) {
        File folder = context.getExternalFilesDir(null);
        if (folder != null && folder.isDirectory()) {
            folder = folder.getParentFile();
            if (folder != null) {
                folder = folder.getParentFile();
            }

            while (folder != null && folder.isDirectory() && !folder.canWrite()) {
                folder = folder.getParentFile();
            }
        }

        return folder;
    }

    /**
     * Throws when no usable root exists. Otherwise returns auto_pair.txt in that root whether or
     * not the file exists yet, because writeFile creates it on the first flag write.
     */
    private static File getAutoPairFile(Context context) throws Exception {
        File root = getExternalRoot(context);
        if (root == null || !root.isDirectory()) {
            throw new Exception("Can't find external dir");
        }

        File targetFile = null;
        File files[] = root.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    // auto_pair.txt
                    String fileName = file.getName();
                    if (fileName.equals("auto_pair.txt")) {
                        targetFile = file;
                    }
                }
            }
        }

        if (targetFile == null) {
            targetFile = new File(root, "auto_pair.txt");
        }

        return targetFile;
    }

    /**
     * Returns null for an empty path, a missing file, or content that isn't valid JSON. When the
     * decodeFlashConfig resource is true, the raw text is first passed through ConfigFileIo.decode
     * before parsing.
     */
    private static JSONObject loadConfigFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }

        if (!new File(filePath).exists()) {
            return null;
        }

        try {
            String content = ConfigFileIo.readContent(filePath);
            boolean secure = App.getInstance().getApplicationContext()
                    .getResources()
                    .getBoolean(BoolResources.decodeFlashConfig);
            if (secure) {
                content = ConfigFileIo.decode(content);
            }

            return new JSONObject(content);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Hands out the pairing code from storage only once. Returns an empty string when the feature
     * is disabled, permissions are missing, the "autoPair" flag is already set, no provisioning
     * file exists, or the file has no "pairingCode" key.
     */
    public static String getPairingCode() {
        try {
            Context context = App.getInstance().getApplicationContext();
            boolean isPermissionOk = context.getResources().getBoolean(BoolResources.flashProvisioningEnabled)
                    && !lacksStoragePermission();

            if (!isPermissionOk) {
                return "";
            }

            if (hasFlag(context, "autoPair")) {
                return "";
            }

            FlashDataX96 flashDataProvider = findFlashData(App.getInstance().getApplicationContext());
            if (TextUtils.isEmpty(flashDataProvider.getSdcardPath())) {
                return "";
            }

            JSONObject jm = loadConfigFile(flashDataProvider.getPairingCodePath());
            if (jm == null || !jm.has("pairingCode")) {
                return "";
            }

            // The flag is written before the code is returned, so the next call returns an empty
            // string whether or not this caller uses the code.
            markFlags(context, "autoPair");
            return jm.optString("pairingCode");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }

    /**
     * Decrypts melrizo.txt in the app directory and returns its uuid only when the stored serial
     * number and MAC address equal the current ones. A mismatch, a missing file, or a decrypt or
     * parse error gives an empty string.
     */
    public static String getStoredUuid(Context context) {
        try {
            File folder = StorageUtil.getAppDir(context);
            if (folder != null) {
                File file = new File(folder, "melrizo.txt");
                if (file.exists()) {
                    String content = readFile(file);
                    if (!TextUtils.isEmpty(content)) {

                        content = CipherUtil.decrypt(content);
                        JSONObject jm = new JSONObject(content);
                        if (jm.has("uuid")) {
                            String uuid = jm.optString("uuid");
                            String serialNo = jm.optString("serialNo");
                            String macAddress = jm.optString("macAddress");

                            if (DeviceSerial.getSerial().equals(serialNo)
                                    && MacAddressUtil.getMacAddress().equals(macAddress)) {
                                return uuid;
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }

    /**
     * Scans every storage directory and records the path of each provisioning file it finds.
     * Fields stay unset when nothing matches, so callers test getSdcardPath for emptiness.
     */
    private static FlashDataX96 findFlashData(Context context) {
        FlashDataX96 flashDataProvider = new FlashDataX96();
        List<File> folders = StorageUtil.getStorageDirs(context.getApplicationContext(), false);
        if (folders != null) {
            for (File folder : folders) {
                File resolvedFolder = StorageUtil.resolveDir(folder);
                final String sdcardPath = resolvedFolder.getAbsolutePath();
                if (resolvedFolder.isDirectory()) {
                    String files[] = resolvedFolder.list();
                    if (files != null && files.length > 0) {
                        boolean isInfFile = false;
                        for (String fileName : files) {
                            // Hidden entries are skipped even if their names would match.
                            if (fileName.startsWith(".")) {
                                continue;
                            }

                            // A match needs a name of exactly 21 characters with the given
                            // extension; for example, a 17-character base plus ".stp" qualifies. A
                            // later match replaces an earlier path, in the same folder or in a
                            // later one.
                            if (!TextUtils.isEmpty(fileName)
                                    && fileName.length() == 21
                                    && fileName.endsWith(".stp")) {
                                isInfFile = true;
                                String filePath = sdcardPath + File.separator + fileName;
                                flashDataProvider.setTimeZonePath(filePath);
                            } else if (!TextUtils.isEmpty(fileName)
                                    && fileName.length() == 21
                                    && fileName.endsWith(".cfg")) {
                                isInfFile = true;
                                String filePath = sdcardPath + File.separator + fileName;
                                flashDataProvider.setPairingCodePath(filePath);
                            } else if (!TextUtils.isEmpty(fileName)
                                    && fileName.length() == 21
                                    && fileName.endsWith(".xml")) {
                                isInfFile = true;
                                String filePath = sdcardPath + File.separator + fileName;
                                flashDataProvider.setWifiPath(filePath);
                            }
                        }

                        // The sdcard path ends up as the last scanned folder that held at least
                        // one matching file.
                        if (isInfFile) {
                            flashDataProvider.setSdcardPath(sdcardPath);
                        }
                    }
                }
            }
        }

        return flashDataProvider;
    }

    /**
     * Returns true when either the read or the write permission is not granted; both are needed.
     */
    private static boolean lacksStoragePermission() {
        int permissionState = ContextCompat.checkSelfPermission(App.getInstance().getApplicationContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE);

        int writePermissionState = ContextCompat.checkSelfPermission(
                App.getInstance().getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionState != PackageManager.PERMISSION_GRANTED
                || writePermissionState != PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        return false;
    }

    /**
     * Lines are joined without separators, so the content becomes one line. On an I/O error it
     * returns whatever was read before the error, possibly an empty string.
     */
    private static String readFile(File file) {
        StringBuilder content = new StringBuilder();

        try {
            // open the input stream
            BufferedReader input = new BufferedReader(new FileReader(file));

            try {
                // read line of the file input stream
                String line;
                while ((line = input.readLine()) != null) {
                    content.append(line);
                }
            } finally {
                input.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return content.toString();
    }

    /**
     * Replaces any existing content. Errors are printed, not thrown, so callers can't tell whether
     * the write succeeded.
     */
    private static void writeFile(File file, String content) {
        try {
            FileWriter output = new FileWriter(file);
            try {
                output.write(content);
            } finally {
                output.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Never returns null: empty or malformed content yields a new empty object.
     */
    private static JSONObject parseJsonOrEmpty(String content) {
        JSONObject jm;
        if (TextUtils.isEmpty(content)) {
            jm = new JSONObject();
        } else {
            try {
                jm = new JSONObject(content);
            } catch (JSONException ex) {
                jm = new JSONObject();
                ex.printStackTrace();
            }
        }
        return jm;
    }

    /**
     * Never replaces an existing record; use saveUuidToFile with changeExisted true to overwrite
     * one.
     */
    public static void saveUuid(Context context, String uuid) {
        saveUuidToFile(context, uuid, false);
    }

    /**
     * Writes only when the file is absent or changeExisted is true. The record binds the uuid to
     * the current serial number and MAC address, which getStoredUuid checks before returning it.
     */
    public static void saveUuidToFile(Context context, String uuid, boolean changeExisted) {
        try {
            File folder = StorageUtil.getAppDir(context);
            if (folder != null) {
                File file = new File(folder, "melrizo.txt");
                if (!file.exists() || changeExisted) {
                    JSONObject jm = new JSONObject();
                    jm.put("uuid", uuid);
                    jm.put("serialNo", DeviceSerial.getSerial());
                    jm.put("macAddress", MacAddressUtil.getMacAddress());
                    String content = jm.toString();
                    String encrypted = CipherUtil.encrypt(content);
                    writeFile(file, encrypted);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
