/*
 * Records one charging session as a gzip-compressed XML file and uploads the stored files to a web
 * endpoint. save() writes whatever the instance fields and sampleList hold when it is called. The
 * sections are charger, user input, battery, phone, charge summary and one element per committed
 * Sample, and save() always finishes by calling processFiles. processFiles runs only in tester
 * mode and starts one background UploadOperation; that task deletes the file after a "<success>"
 * reply and calls processFiles again, so files go up one at a time. cleanupFiles prunes the same
 * folder to the newest kMaxStoredFileCount files, ordered by the timestamp part of each file name.
 * All paths come from the MainViewModel.i singleton, and all toasts go through MainActivity.i.
 */
package com.garmevel.ezpeaklive;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.ezpeaklive.util.Version;
import com.garmevel.peaklink.CRC;
import com.garmevel.peaklink.PeakMessage;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlSerializer;

public class ChargeLogger {

    /**
     * Per-instance tag taken from the class name; the static methods have no instance, so they log
     * with STAG instead.
     */
    private final String TAG = this.getClass().getSimpleName();
    private static final String STAG = "ChargeLogger";
    /**
     * Endpoint the upload task posts to; if it fails to parse as a URL, the exception is recorded
     * and that upload is skipped.
     */
    private static final String kURL_XMLUpload = "https://appdist.example/upload.php";
    private static final int kMaxStoredFileCount = 200;    // Number of files stored on the phone for upload (and total)

    /**
     * Written by name into the charge "result" element; save() writes "undefined" when the field
     * is still null.
     */
    enum CHARGE_RESULT {Complete, Failed, Interrupted}

    /**
     * Written by name into "starting_charge_state", or "undefined" when unset.
     */
    enum STARTING_CHARGE_STATE {New, PreExisting }

    /**
     * Held per sample in priorityState and written by name into each sample's "priority_state"
     * element.
     */
    enum PRIORITY_STATE {Priority, NoPriority, OtherPortPriority}

    /**
     * Sorts the folder's files by the timestamp text in their names, largest first, then deletes
     * everything after the first kMaxStoredFileCount entries. Runs synchronously on the calling
     * thread and does not upload anything.
     */
    static void cleanupFiles() {
        String path = MainViewModel.i.getXMLFolderPath();
        MainViewModel.i.log(Log.DEBUG,STAG,String.format(Locale.US,"Cleaning up charge log files in \"%s\"",path));
        File directory = new File(path);
        final File[] files = directory.listFiles();
        // Only when both names match the pattern is an order imposed, by comparing group 1 as text
        // in reverse: "100_200.4" sorts before "100_200.3". If either name fails to match, the
        // comparator returns 0 and leaves those two unordered.
        Arrays.sort(files, (Object o1, Object o2) -> {
            String f1name = ((File) o1).getName();
            String f2name = ((File) o2).getName();

            // Matches the names save() builds: a digits_digits.digits time group, four uppercase
            // hex digits for the charger hash, one digit for the port, then ".xml.gz". A hash with
            // lowercase letters or a port ordinal of 10 or more would not match, so that file gets
            // no ordering from its time.
            String pattern = "^Charger_([0-9]+_[0-9]+\\.[0-9]+)_[0-9A-F]{4}_\\d\\.xml\\.gz$";
            Pattern p1 = Pattern.compile(pattern);
            Matcher matcher1 = p1.matcher(f1name);
            Matcher matcher2 = p1.matcher(f2name);

            int result = 0;
            if (matcher1.find() && matcher2.find()) {
                String time1 = matcher1.group(1);
                String time2 = matcher2.group(1);
                result = time2.compareTo(time1);
            }
            return result;
        });
        MainViewModel.i.log(Log.DEBUG,STAG,String.format(Locale.US, "Found %d charge log files",files.length));
        // Example: with 205 files, indices 200 to 204 (the five that sorted last) are deleted;
        // with 200 or fewer, nothing is removed.
        if (files.length > kMaxStoredFileCount) {
            // We've got more than we want, delete everything past the newest kMaxStoredFileCount files
            for (int i=kMaxStoredFileCount; i<files.length; i++) {
                // Skips entries that disappeared after listFiles ran; the boolean result of
                // delete() is ignored.
                if (files[i].exists()) {
                    MainViewModel.i.log(Log.WARN,STAG,String.format(Locale.US,"Deleting charge log file %s", files[i].getName()));
                    files[i].delete();
                }
            }
        }
    }

    /**
     * Only runs when testerMode() is true. Files are taken in listFiles order: each one under 1 KB
     * is deleted, and the first one of at least 1 KB goes to a new UploadOperation, after which
     * the loop stops. On success, the task deletes that file and calls this method again, which
     * continues the chain. Any failure ends the chain until the next call, such as the one at the
     * end of save().
     */
    public static void processFiles() {
        boolean canUpload = MainViewModel.i.testerMode();
        if (canUpload) {
            MainViewModel.i.log(Log.DEBUG,STAG,"Processing XML charge log files");
            String path = MainViewModel.i.getXMLFolderPath();
            File directory = new File(path);
            for (File charge_log : directory.listFiles()) {
                // Integer division truncates, so 1023 bytes gives 0 and the file is deleted, while
                // 2048 bytes gives 2 and the file is uploaded.
                final int length = (int) (charge_log.length() / 1024); // in KB
                if (length > 0) {
                    // The toast is posted to the UI thread because this method is also reached
                    // from the upload task's background thread.
                    MainActivity.i.runOnUiThread(() -> Toast.makeText(MainActivity.i, String.format(Locale.US,"Uploading %s...",charge_log.getName()), Toast.LENGTH_LONG).show());
                    // execute() only queues the task and returns, so the loop ends here before any
                    // network work starts.
                    new UploadOperation().execute(charge_log.getName());
                    break; // The upload handler calls back here after a successful upload
                }
                else {
                    charge_log.delete();
                }
            }
        }
    }

    /**
     * Posts one charge log file as multipart/form-data and interprets the reply. Each stage
     * catches its own exceptions, and a later stage runs only if the object it needs was produced.
     * doInBackground returns the response text, and onPostExecute receives it on the UI thread.
     */
    private static class UploadOperation extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... fileNames) {
            // Returned unchanged (empty) when there is no file name, the URL fails to parse, no
            // connection opens, or no response stream is obtained.
            String result = "";

            if (fileNames != null && fileNames.length != 0) {
                String path = MainViewModel.i.getXMLFolderPath();
                String filename = fileNames[0];
                // The path is joined by plain concatenation, here and in save(), so
                // getXMLFolderPath() has to end with a separator.
                String filepath = path + filename;

                URL url = null;
                try {
                    url = new URL(kURL_XMLUpload);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                if (url != null) {
                    File file = new File(filepath);

                    HttpsURLConnection connection = null;
                    try {
                        // UnknownHostException is only printed, while other IO failures are also
                        // reported to Crashlytics; either way, connection stays null and the whole
                        // upload is skipped.
                        connection = (HttpsURLConnection) url.openConnection();
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    if (connection != null) {

                        try {
                            connection.setDoInput(true);
                            connection.setDoOutput(true);
                            connection.setUseCaches(false);

                            // A ProtocolException from any of these settings is recorded, but the
                            // body write below is still attempted.
                            connection.setRequestMethod("POST");

                            connection.setRequestProperty("Connection", "Keep-Alive");
                            connection.setRequestProperty("ENCTYPE", "multipart/form-data");
                            // The boundary "*****" declared here must match the "--*****"
                            // delimiter lines written into the body; changing only one of them
                            // makes the body unparseable as multipart.
                            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
                            // The file name is sent twice: in this request header and as the
                            // filename in the part's Content-Disposition line.
                            connection.setRequestProperty("logfile", filename);

                        } catch (ProtocolException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }

                        try
                        {
                            // Body layout: opening boundary line, part header naming the form
                            // field "logfile", blank line, raw gzip bytes, CRLF, then the closing
                            // boundary with its trailing "--".
                            DataOutputStream request = new DataOutputStream( connection.getOutputStream() );

                            request.writeBytes("--*****\r\n");
                            request.writeBytes("Content-Disposition: form-data; name=\"logfile\";filename=\"" + filename + "\"\r\n");
                            request.writeBytes("\r\n");

                            FileInputStream fileInputStream = new FileInputStream(file);

                            // One available() call sizes the buffer and a single read() fills it,
                            // so the file is sent as one block; a 40 KB file gets a 40 KB buffer.
                            // If read() returns 0 or -1, no file bytes are written, but the
                            // closing boundary still is.
                            int bytesAvailable = fileInputStream.available();
                            byte[] buffer = new byte[bytesAvailable];

                            if (fileInputStream.read(buffer, 0 ,bytesAvailable) > 0) {
                                request.write(buffer, 0, bytesAvailable);
                            }

                            request.writeBytes("\r\n");
                            request.writeBytes("--*****--\r\n");

                            fileInputStream.close();

                        } catch (IOException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }

                        InputStream responseStream = null;

                        try {
                            // getInputStream sends the request and waits for the reply. An HTTP
                            // error status raises IOException here, which leaves responseStream
                            // null and leads to the "Failed to connect" toast.
                            responseStream = connection.getInputStream();
                        } catch (IOException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }

                        if (responseStream != null) {


                            InputStream responseStreamBuffered = new BufferedInputStream(responseStream);

                            // Reads the reply in 16 KB chunks, decoding each with the platform
                            // default charset and appending it to result.
                            byte[] bytes = new byte[16384];

                            int bytesRead = 0;
                            try {
                                while ((bytesRead = responseStreamBuffered.read(bytes)) != -1) {
                                    String chunk = new String(bytes, 0, bytesRead);

                                    if (result == null) {
                                        result = chunk;
                                    } else {
                                        result = result.concat(chunk);
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }

                            if (result != null && result.length() > 0) {
                                // Success is recognised only by the substring "<success>" anywhere
                                // in the reply. Any other non-empty reply counts as a failure and
                                // leaves the file in place for a later attempt.
                                if (result.contains("<success>")) {
                                    MainViewModel.i.log(Log.DEBUG, STAG, String.format(Locale.US, "Successfully uploaded charge log file \"%s\"", filename));
                                    MainActivity.i.runOnUiThread(() -> Toast.makeText(MainActivity.i, "Successfully uploaded " + filename, Toast.LENGTH_LONG).show());
                                    // The file must be deleted before the next call: processFiles
                                    // picks the first file of 1 KB or more, so a file left in
                                    // place would be picked again.
                                    file.delete();
                                    // Continues the chain from this background thread; the call
                                    // returns once the next task is queued, so no deep recursion
                                    // builds up.
                                    ChargeLogger.processFiles();
                                } else {
                                    MainViewModel.i.log(Log.WARN, STAG, String.format(Locale.US, "Failed uploaded charge log file \"%s\". Response: %s", filename, result));
                                    MainActivity.i.runOnUiThread(() -> Toast.makeText(MainActivity.i, "Failed to upload " + filename, Toast.LENGTH_LONG).show());
                                }
                            } else {
                                MainViewModel.i.log(Log.WARN, STAG, String.format(Locale.US, "Invalid response when attempting to upload charge log file \"%s\"", filename));
                                MainActivity.i.runOnUiThread(() -> Toast.makeText(MainActivity.i, "Invalid response for file", Toast.LENGTH_LONG).show());
                            }
                        } else {
                            MainActivity.i.runOnUiThread(() -> Toast.makeText(MainActivity.i, "Failed to connect", Toast.LENGTH_LONG).show());
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String responseBody) {
            super.onPostExecute(responseBody);
            if (responseBody != null && responseBody.length() > 0) {
                MainViewModel.i.log(Log.DEBUG,STAG,String.format(Locale.US,"Charge log files response body: %s",responseBody));
            }
        }
    }

    /**
     * Indexed by batteryManufacturerCode in save(). Index 0 is never shown because the code must
     * be above 0, and any code at or beyond the 6 entries is written as "Undefined (n)".
     */
    private final String[] BatteryManufacturerLookup = {"Invalid", "Jason Toys", "Yuntong", "Hi Fortune", "Vigor", "Grepow"};

    /**
     * One charger update. As a non-static inner class, every construction makes the new object its
     * outer logger's workingSample.
     */
    class Sample {
//=============
        // Sample data
        double timeStamp;
        PeakMessage.CHARGE_STATE chargeState;
        PeakMessage.CHARGE_PROGRESS chargeProgress;
        double batteryCell1Voltage;
        double batteryCell2Voltage;
        double batteryCell3Voltage;
        double batteryCell4Voltage;
        double batteryVoltage;
        double chargeCurrent;
        int chargerTemperature;
        PRIORITY_STATE priorityState;
        /**
         * Stored as an integer and written divided by 100, so 2550 is logged as 25.5.
         */
        int availablePower;
        /**
         * Per-cell flags written as integers, only for LiPo chemistries and only up to
         * batteryNumberOfCells.
         */
        int batteryCell1Discharging;
        int batteryCell2Discharging;
        int batteryCell3Discharging;
        int batteryCell4Discharging;
        int mAhInput;
        int chargeDuration;         // seconds
        double predictedHCDuration;
        double predictedSaturationDuration;
        double predictedBalanceDuration;
        double predictedDuration;
//=============

        Sample() {
            // After commitWorkingSample, workingSample is the very copy that sampleList just
            // received, so field writes made before the next commit change that stored entry. An
            // entry stops changing only when the next commit creates a fresh copy and moves
            // workingSample to it.
            workingSample = this;
        }

        Sample(Sample other) {
            // other still refers to the previous workingSample, so reassigning the outer field
            // here does not make the copy read from itself.
            this();             // Yes, you call the empty constructor _first_ to set workingSample

            timeStamp = other.timeStamp;
            chargeState = other.chargeState;
            chargeProgress = other.chargeProgress;
            batteryCell1Voltage = other.batteryCell1Voltage;
            batteryCell2Voltage = other.batteryCell2Voltage;
            batteryCell3Voltage = other.batteryCell3Voltage;
            batteryCell4Voltage = other.batteryCell4Voltage;
            batteryVoltage = other.batteryVoltage;
            chargeCurrent = other.chargeCurrent;
            chargerTemperature = other.chargerTemperature;
            priorityState = other.priorityState;
            availablePower = other.availablePower;
            batteryCell1Discharging = other.batteryCell1Discharging;
            batteryCell2Discharging = other.batteryCell2Discharging;
            batteryCell3Discharging = other.batteryCell3Discharging;
            batteryCell4Discharging = other.batteryCell4Discharging;
            mAhInput = other.mAhInput;
            chargeDuration = other.chargeDuration;
            predictedHCDuration = other.predictedHCDuration;
            predictedSaturationDuration = other.predictedSaturationDuration;
            predictedBalanceDuration = other.predictedBalanceDuration;
            predictedDuration = other.predictedDuration;
        }
    }

    private final MainActivity _activity;
    private final MainViewModel _mainViewModel;
    /**
     * Holds each committed Sample in commit order; save() writes them all into sample_data.
     */
    private final List<Sample> sampleList = Collections.synchronizedList(new ArrayList<Sample>());

    Sample workingSample;           // Class has just one of these at a time

    /**
     * Written as file_version so a reader of the XML can tell which layout it holds.
     */
    private final Version fileVersion =  new Version("1.1.7");

//------
    // Charger data
    boolean qcTestMode;
    String chargerUniqueId;
    /**
     * Used in both the file name and the "hash" element and, unlike the other charger strings, has
     * no "undefined" fallback. cleanupFiles only orders files whose hash is four uppercase hex
     * digits.
     */
    String chargerHash;
    String chargerPartNumber;
    String chargerManufactureTimeString;
    String chargerFirmwareVersionString;
    String chargerBluetoothUniqueId;
    String chargerBluetoothFirmwareVersion;
    /**
     * Must be set before save(): the file name calls ordinal() before the "port" element checks
     * for null.
     */
    PeakMessage.PORT_REFERENCE chargerPortReference;
    String chargerUserAssignedChargerName;
//------
    // User Input
    PeakMessage.LIPO_OPTION userInputChargeType;
    PeakMessage.CHEMISTRY userInputChemistry;
    double userInputChargeRate;
    int userInputBatteryCapacity;
//------
    // Battery data
    PeakMessage.CHEMISTRY batteryChemistry;
    int batteryNumberOfCells;
    String batteryManufacturerDate;
    int batteryManufacturerCode;
    int batteryIdTagVersion;
    String batteryUniqueId;
    String batteryPartNumber;
    int batteryNumberOfCharges;
    int batteryNumberOfDischarges;
    int batteryCapacity;
//------
// Charge data
    String chargeUserSuppliedChargeComment;
    PeakMessage.LIPO_OPTION chargeType;
    CHARGE_RESULT chargeResult;
    String chargeStartTimeString;
    /**
     * Forms the time part of the file name; cleanupFiles orders files by this text and expects
     * digits_digits.digits.
     */
    String fileNameTimeString;
    /**
     * Together with chargeEndTimestamp, gives the phone-measured duration written as
     * duration_secs.
     */
    long chargeStartTimestamp;
    double chargeStartingCell1Voltage;
    double chargeStartingCell2Voltage;
    double chargeStartingCell3Voltage;
    double chargeStartingCell4Voltage;
    double chargeStartingBatteryVoltage;
    String chargeEndTimeString;
    long chargeEndTimestamp;
    double chargeEndingCell1Voltage;
    double chargeEndingCell2Voltage;
    double chargeEndingCell3Voltage;
    double chargeEndingCell4Voltage;
    double chargeEndingBatteryVoltage;
    double chargePreCell1Voltage;
    double chargePreCell2Voltage;
    double chargePreCell3Voltage;
    double chargePreCell4Voltage;
    double chargePreBatteryVoltage;
    int chargeStartingChargerTemperature;
    int chargeMaximumChargerTemperature;
    STARTING_CHARGE_STATE chargeStartingChargeState;
    double chargeRate;
    int chargeDurationFromCharger;
    double chargeMahInput;
    int chargeMahInputFromCharger;
    double chargeOriginalTimeEstimate;

    double chargePredictedDuration;
    double chargePredictedHCDuration;
    double chargePredictedSaturationDuration;
    double chargePredictedBalance;

    /**
     * This field and chargeLastError differ from most fields: when null, their element is omitted
     * instead of written as "undefined".
     */
    PeakMessage.UI_STATE chargeEndingUIState;
    PeakMessage.CHARGE_ERROR chargeLastError;
//------


    ChargeLogger() {
        _activity = MainActivity.i;
        _mainViewModel = MainViewModel.i;
        workingSample = new Sample();
    }

    /**
     * Appends a copy of the current sample; after this returns, workingSample refers to that
     * appended copy (see the Sample constructor).
     */
    void commitWorkingSample() {
        sampleList.add(new Sample(workingSample));
    }

    /**
     * Writes the session to Charger_<time>_<hash>_<port>.xml.gz in the XML folder, overwriting any
     * file of the same name. If the folder is missing and cannot be created, it returns before
     * writing or uploading anything. Otherwise, it calls processFiles at the end even if writing
     * failed.
     */
    void save() {
        MainViewModel.i.log(Log.DEBUG, TAG, "Charge logger save called");
        String path = MainViewModel.i.getXMLFolderPath();
        File directory = new File(path);
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                return;
            }
        }

        // ID_LIPO sets both flags, ID_NIMH only isIDBattery, and LEGACY_LIPO only isLipoBattery.
        // Any other chemistry, or null, sets neither: the log then says "non-iD" and "NiMH" and
        // leaves out the cell elements.
        boolean isIDBattery = (batteryChemistry == PeakMessage.CHEMISTRY.ID_LIPO || batteryChemistry == PeakMessage.CHEMISTRY.ID_NIMH);
        boolean isLipoBattery = (batteryChemistry == PeakMessage.CHEMISTRY.ID_LIPO || batteryChemistry == PeakMessage.CHEMISTRY.LEGACY_LIPO);

        // Example: fileNameTimeString "100_200.3", hash "0A1F" and port ordinal 1 give
        // Charger_100_200.3_0A1F_1.xml.gz.
        String fileName = String.format(Locale.getDefault(),"Charger_%s_%s_%d.xml.gz", fileNameTimeString, chargerHash, chargerPortReference.ordinal());
        String filepath = String.format(Locale.getDefault(), "%s%s", path, fileName);

        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(filepath);
            // Closing zippedStream at the end writes the gzip trailer and closes fileOutputStream;
            // the output is only a complete gzip file after that close.
            GZIPOutputStream zippedStream = new GZIPOutputStream(fileOutputStream);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(zippedStream, "UTF-8");

            serializer.startDocument(null, true);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

            serializer.startTag(null, "charge_log");

            serializer.startTag(null, "file_version");
            serializer.text(fileVersion.toString());
            serializer.endTag(null, "file_version");

            serializer.startTag(null, "charger");


            serializer.startTag(null, "unique_id");
            if (chargerUniqueId != null) {
                serializer.text(chargerUniqueId);
            } else {
                serializer.text("undefined");
            }
            serializer.endTag(null, "unique_id");

            serializer.startTag(null, "hash");
            serializer.text(chargerHash);
            serializer.endTag(null, "hash");

            serializer.startTag(null, "part_number");
            if (chargerPartNumber != null) {
                serializer.text(chargerPartNumber);
            } else {
                serializer.text("undefined");
            }
            serializer.endTag(null, "part_number");

            serializer.startTag(null, "manufacture_date");          //ChargerManufactureDate
            if (chargerManufactureTimeString != null) {
                serializer.text(chargerManufactureTimeString);
            } else {
                serializer.text("undefined");
            }
            serializer.endTag(null, "manufacture_date");

            serializer.startTag(null, "firmware_version");
            if (chargerFirmwareVersionString != null) {
                serializer.text(chargerFirmwareVersionString);
            } else {
                serializer.text("undefined");
            }
            serializer.endTag(null, "firmware_version");

            serializer.startTag(null, "bluetooth_unique_id");
            if (chargerBluetoothUniqueId != null) {
                serializer.text(chargerBluetoothUniqueId);
            } else {
                serializer.text("undefined");
            }
            serializer.endTag(null, "bluetooth_unique_id");


            serializer.startTag(null, "bluetooth_firmware_version");
            if (chargerBluetoothFirmwareVersion != null) {
                serializer.text(chargerBluetoothFirmwareVersion);
            } else {
                serializer.text("undefined");
            }
            serializer.endTag(null, "bluetooth_firmware_version");

            serializer.startTag(null, "port");
            if (chargerPortReference != null) {
                serializer.text(Integer.toString(chargerPortReference.ordinal()));
            } else {
                serializer.text("undefined");
            }
            serializer.endTag(null, "port");

            serializer.startTag(null, "user_assigned_charger_name");
            if (chargerUserAssignedChargerName != null) {
                // Removes every character outside tab, CR, LF and the listed code-point ranges, so
                // a user-entered name keeps only characters XML 1.0 allows.
                serializer.text(chargerUserAssignedChargerName.replaceAll("[^\t\r\n -\ud7ff\ue000-\ufffd\ud800\udc00-\udbff\udfff]", ""));
            } else {
                serializer.text("undefined");
            }
            serializer.endTag(null, "user_assigned_charger_name");

            if (qcTestMode) {
                serializer.startTag(null, "qc_test");
                serializer.text("YES");
                serializer.endTag(null, "qc_test");
            }

            serializer.endTag(null, "charger");





            serializer.startTag(null, "user_input");


            if (isLipoBattery) {
                serializer.startTag(null, "charge_type");
                if (userInputChargeType != null) {
                    serializer.text(userInputChargeType.name());
                } else {
                    serializer.text("undefined");
                }
                serializer.endTag(null, "charge_type");
            }


            serializer.startTag(null, "charge_rate");
            serializer.text(Double.toString(userInputChargeRate));
            serializer.endTag(null, "charge_rate");

            serializer.startTag(null, "battery_chemistry");
            if (userInputChemistry != null) {
                serializer.text(userInputChemistry.name());
            } else {
                serializer.text("undefined");
            }
            serializer.endTag(null, "battery_chemistry");

            serializer.startTag(null, "battery_capacity");
            serializer.text(Integer.toString(userInputBatteryCapacity));
            serializer.endTag(null, "battery_capacity");

            serializer.endTag(null, "user_input");



            serializer.startTag(null, "battery");

            serializer.startTag(null, "type");
            // Both iD chemistries write "iD"; everything else, including a null chemistry, writes
            // "non-iD".
            serializer.text((isIDBattery) ? "iD" : "non-iD");
            serializer.endTag(null, "type");


            if (isIDBattery) {
                serializer.startTag(null, "battery_id");
                if (batteryUniqueId != null) {
                    serializer.text(batteryUniqueId);
                } else {
                    serializer.text("undefined");
                }
                serializer.endTag(null, "battery_id");

                serializer.startTag(null, "battery_hash");
                if (batteryUniqueId != null) {
                    byte[] idData = batteryUniqueId.getBytes();
                    // CRC of the ID string's default-charset bytes, masked to 16 bits and written
                    // as four uppercase hex digits, so 0x1A2B becomes "1A2B".
                    int idHash = CRC.crc_calculate(idData) & 0xFFFF;
                    serializer.text(String.format(Locale.US,"%04X",idHash));
                } else {
                    serializer.text("undefined");
                }
                serializer.endTag(null, "battery_hash");



                serializer.startTag(null, "battery_part_number");
                if (batteryPartNumber != null) {
                    serializer.text(batteryPartNumber.replaceAll("[^\t\r\n -\ud7ff\ue000-\ufffd\ud800\udc00-\udbff\udfff]", ""));
                } else {
                    serializer.text("undefined");
                }
                serializer.endTag(null, "battery_part_number");
            }

            serializer.startTag(null, "battery_chemistry");
            if (batteryChemistry != null) {
                serializer.text(batteryChemistry.name());
            } else {
                serializer.text("undefined");
            }
            serializer.endTag(null, "battery_chemistry");

            if (isIDBattery) {

                serializer.startTag(null, "battery_capacity");
                serializer.text(Integer.toString(batteryCapacity));
                serializer.endTag(null, "battery_capacity");
            }
            // The cell count is written for LiPo and iD batteries but skipped for other
            // chemistries.
            if (isLipoBattery || isIDBattery) {

                serializer.startTag(null, "cells");
                serializer.text(Integer.toString(batteryNumberOfCells));
                serializer.endTag(null, "cells");

            }

            if (isIDBattery) {

                serializer.startTag(null, "charges");
                serializer.text(Integer.toString(batteryNumberOfCharges));
                serializer.endTag(null, "charges");

                serializer.startTag(null, "discharges");
                serializer.text(Integer.toString(batteryNumberOfDischarges));
                serializer.endTag(null, "discharges");


                serializer.startTag(null, "manufactured_date");             // Battery Manufactured Date
                if (batteryManufacturerDate != null) {
                    serializer.text(batteryManufacturerDate);
                } else {
                    serializer.text("undefined");
                }
                serializer.endTag(null, "manufactured_date");

                // Starts as "Undefined (n)" and is replaced by "name (n)" only for codes 1 to 5;
                // codes 0 and 7 both stay "Undefined".
                String manufacturerName = String.format(Locale.US, "Undefined (%d)", batteryManufacturerCode);
                if (batteryManufacturerCode > 0 && batteryManufacturerCode < BatteryManufacturerLookup.length) {
                    manufacturerName = String.format(Locale.US, "%s (%d)", BatteryManufacturerLookup[batteryManufacturerCode], batteryManufacturerCode);
                }
                serializer.startTag(null, "manufacturer_name");                  // Manufacturer name
                serializer.text(manufacturerName);
                serializer.endTag(null, "manufacturer_name");

                serializer.startTag(null, "id_tag_version");
                serializer.text(Integer.toString(batteryIdTagVersion));
                serializer.endTag(null, "id_tag_version");
            }
            serializer.endTag(null, "battery");



            serializer.startTag(null, "phone");

            serializer.startTag(null, "unique_id");             // UUID associated with phone
            // An empty ID is treated like null and written as "undefined".
            if (_mainViewModel.uniqueDeviceId != null && _mainViewModel.uniqueDeviceId.length() > 0) {
                serializer.text(_mainViewModel.uniqueDeviceId);
            } else {
                serializer.text("undefined");
            }
            serializer.endTag(null, "unique_id");


            serializer.startTag(null, "platform");              // Always Android in this context
            serializer.text("Android");
            serializer.endTag(null, "platform");

            serializer.startTag(null, "os_version");            // Operating system version number
            serializer.text(Build.VERSION.RELEASE);
            serializer.endTag(null, "os_version");

            serializer.startTag(null, "app_version");           // App version number
            if (_mainViewModel.appVersion != null && _mainViewModel.appVersion.length() > 0) {
                serializer.text(_mainViewModel.appVersion);
            } else {
                serializer.text("undefined");
            }
            serializer.endTag(null, "app_version");

            serializer.startTag(null, "manufacturer");          // Android phone manufacturer
            serializer.text(Build.MANUFACTURER);
            serializer.endTag(null, "manufacturer");

            serializer.startTag(null, "model");                 // Android phone model
            serializer.text(Build.MODEL);
            serializer.endTag(null, "model");

            serializer.startTag(null, "bluetooth_mac_address"); // Bluetooth MAC address of phone (not available, always undefined)
            serializer.text("undefined");
            serializer.endTag(null, "bluetooth_mac_address");

            serializer.startTag(null, "geo_location");          // Geolocation of phone
            // Location is written only with fine-location permission granted. The network
            // provider's last fix is tried first, then the activity's stored location. With
            // neither, geo_location stays an empty element.
            if (ContextCompat.checkSelfPermission(_activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationManager locationManager = (LocationManager) _activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                Location lastLocation = null;
                if (locationManager !=  null) {
                    lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }

                if (lastLocation == null) {
                    lastLocation = _activity.lastLocation;  // Fall back to the activity's last known location
                }

                if (lastLocation != null) {
                    double lng = lastLocation.getLongitude();
                    double lat = lastLocation.getLatitude();

                    serializer.startTag(null, "longitude");
                    serializer.text(Double.toString(lng));
                    serializer.endTag(null, "longitude");

                    serializer.startTag(null, "latitude");
                    serializer.text(Double.toString(lat));
                    serializer.endTag(null, "latitude");
                }
            }
            serializer.endTag(null, "geo_location");

            // Uses the default zone's display name in the default locale, so the text depends on
            // the phone's language settings.
            TimeZone timeZone = TimeZone.getDefault();
            if (timeZone != null) {
                serializer.startTag(null, "time_zone");
                serializer.text(timeZone.getDisplayName());
                serializer.endTag(null, "time_zone");
            }


            serializer.endTag(null, "phone");



            serializer.startTag(null, "charge");

            serializer.startTag(null, "comment");                   // User-supplied comment
            if (chargeUserSuppliedChargeComment != null) {
                serializer.text(chargeUserSuppliedChargeComment);
            } else {
                serializer.text("undefined");
            }
            serializer.endTag(null, "comment");



            // For LiPo kinds, this is the charge option name or "undefined"; every other chemistry
            // is written as "NiMH".
            serializer.startTag(null, "type");                  // LiPo charge option, or NiMH
            if (isLipoBattery) {
                if (chargeType != null) {
                    serializer.text(chargeType.name());
                } else {
                    serializer.text("undefined");
                }
            } else {
                serializer.text("NiMH");
            }
            serializer.endTag(null, "type");


            serializer.startTag(null, "rate");
            serializer.text(Double.toString(chargeRate));
            serializer.endTag(null, "rate");

            serializer.startTag(null, "result");                          // Complete, Failed or Interrupted
            if (chargeResult != null) {
                serializer.text(chargeResult.name());
            } else {
                serializer.text("undefined");
            }
            serializer.endTag(null, "result");

            serializer.startTag(null, "start_time");
            if (chargeStartTimeString != null) {
                serializer.text(chargeStartTimeString);
            } else {
                serializer.text("undefined");
            }
            serializer.endTag(null, "start_time");

            serializer.startTag(null, "start_time_epoch");
            serializer.text(Long.toString(chargeStartTimestamp));
            serializer.endTag(null, "start_time_epoch");

            serializer.startTag(null, "end_time");
            if (chargeEndTimeString != null) {
                serializer.text(chargeEndTimeString);
            } else {
                serializer.text("undefined");
            }
            serializer.endTag(null, "end_time");

            serializer.startTag(null, "end_time_epoch");
            serializer.text(Long.toString(chargeEndTimestamp));
            serializer.endTag(null, "end_time_epoch");

            serializer.startTag(null, "duration_secs");
            // Treats the stamps as milliseconds: an end 5,400,000 ms after the start gives 5400.0
            // seconds. Either stamp left at 0 distorts the result.
            double chargeDurationFromPhone = (chargeEndTimestamp - chargeStartTimestamp) / 1000.0;  // Phone-estimated charge duration
            serializer.text(Double.toString(chargeDurationFromPhone));
            serializer.endTag(null, "duration_secs");


            serializer.startTag(null, "duration_secs_from_charger");
            serializer.text(Integer.toString(chargeDurationFromCharger));
            serializer.endTag(null, "duration_secs_from_charger");

            serializer.startTag(null, "mah_input");
            serializer.text(Double.toString(chargeMahInput));
            serializer.endTag(null, "mah_input");

            serializer.startTag(null, "mah_input_from_charger");
            serializer.text(Integer.toString(chargeMahInputFromCharger));
            serializer.endTag(null, "mah_input_from_charger");

            serializer.startTag(null, "orig_time_est_secs");
            serializer.text(Double.toString(chargeOriginalTimeEstimate));
            serializer.endTag(null, "orig_time_est_secs");

            // The four original predictions are written only for LiPo kinds; they are also omitted
            // for iD NiMH batteries.
            if (isLipoBattery) {
                serializer.startTag(null, "orig_predicted_duration");
                serializer.text(Double.toString(chargePredictedDuration));
                serializer.endTag(null, "orig_predicted_duration");

                serializer.startTag(null, "orig_predicted_hc_duration");
                serializer.text(Double.toString(chargePredictedHCDuration));
                serializer.endTag(null, "orig_predicted_hc_duration");

                serializer.startTag(null, "orig_predicted_saturation_duration");
                serializer.text(Double.toString(chargePredictedSaturationDuration));
                serializer.endTag(null, "orig_predicted_saturation_duration");

                serializer.startTag(null, "orig_predicted_balance_duration");
                serializer.text(Double.toString(chargePredictedBalance));
                serializer.endTag(null, "orig_predicted_balance_duration");
            }

            // Only LiPo kinds get a cells group, holding cell_1 up to cell_N for N =
            // batteryNumberOfCells, capped at 4: a count of 3 writes cell_1 to cell_3.
            // battery_voltage is always written.
            serializer.startTag(null, "starting_voltages");

            if (isLipoBattery) {

                serializer.startTag(null, "cells");

                if (batteryNumberOfCells > 0) {
                    serializer.startTag(null, "cell_1");                  // in volts
                    serializer.text(Double.toString(chargeStartingCell1Voltage));
                    serializer.endTag(null, "cell_1");
                }

                if (batteryNumberOfCells > 1) {
                    serializer.startTag(null, "cell_2");                  // in volts
                    serializer.text(Double.toString(chargeStartingCell2Voltage));
                    serializer.endTag(null, "cell_2");
                }

                if (batteryNumberOfCells > 2) {
                    serializer.startTag(null, "cell_3");                  // in volts
                    serializer.text(Double.toString(chargeStartingCell3Voltage));
                    serializer.endTag(null, "cell_3");
                }

                if (batteryNumberOfCells > 3) {
                    serializer.startTag(null, "cell_4");                  // in volts
                    serializer.text(Double.toString(chargeStartingCell4Voltage));
                    serializer.endTag(null, "cell_4");
                }

                serializer.endTag(null, "cells");
            }

            serializer.startTag(null, "battery_voltage");
            serializer.text(Double.toString(chargeStartingBatteryVoltage));
            serializer.endTag(null, "battery_voltage");

            serializer.endTag(null, "starting_voltages");



            // Same layout as starting_voltages, filled from the ending voltage fields.
            serializer.startTag(null, "ending_voltages");

            if (isLipoBattery) {
                serializer.startTag(null, "cells");

                if (batteryNumberOfCells > 0) {
                    serializer.startTag(null, "cell_1");                  // in volts
                    serializer.text(Double.toString(chargeEndingCell1Voltage));
                    serializer.endTag(null, "cell_1");
                }

                if (batteryNumberOfCells > 1) {
                    serializer.startTag(null, "cell_2");                  // in volts
                    serializer.text(Double.toString(chargeEndingCell2Voltage));
                    serializer.endTag(null, "cell_2");
                }

                if (batteryNumberOfCells > 2) {
                    serializer.startTag(null, "cell_3");                  // in volts
                    serializer.text(Double.toString(chargeEndingCell3Voltage));
                    serializer.endTag(null, "cell_3");
                }

                if (batteryNumberOfCells > 3) {
                    serializer.startTag(null, "cell_4");                  // in volts
                    serializer.text(Double.toString(chargeEndingCell4Voltage));
                    serializer.endTag(null, "cell_4");
                }

                serializer.endTag(null, "cells");
            }

            serializer.startTag(null, "battery_voltage");
            serializer.text(Double.toString(chargeEndingBatteryVoltage));
            serializer.endTag(null, "battery_voltage");

            serializer.endTag(null, "ending_voltages");


            // Same layout again, using the pre-charge voltage fields.
            serializer.startTag(null, "pre_charge_voltages");

            if (isLipoBattery) {
                serializer.startTag(null, "cells");

                if (batteryNumberOfCells > 0) {
                    serializer.startTag(null, "cell_1");                  // in volts
                    serializer.text(Double.toString(chargePreCell1Voltage));
                    serializer.endTag(null, "cell_1");
                }

                if (batteryNumberOfCells > 1) {
                    serializer.startTag(null, "cell_2");                  // in volts
                    serializer.text(Double.toString(chargePreCell2Voltage));
                    serializer.endTag(null, "cell_2");
                }

                if (batteryNumberOfCells > 2) {
                    serializer.startTag(null, "cell_3");                  // in volts
                    serializer.text(Double.toString(chargePreCell3Voltage));
                    serializer.endTag(null, "cell_3");
                }

                if (batteryNumberOfCells > 3) {
                    serializer.startTag(null, "cell_4");                  // in volts
                    serializer.text(Double.toString(chargePreCell4Voltage));
                    serializer.endTag(null, "cell_4");
                }

                serializer.endTag(null, "cells");
            }

            serializer.startTag(null, "battery_voltage");
            serializer.text(Double.toString(chargePreBatteryVoltage));
            serializer.endTag(null, "battery_voltage");

            serializer.endTag(null, "pre_charge_voltages");

            serializer.startTag(null, "initial_charger_temp");              // Charger temperature (C)
            serializer.text(Integer.toString(chargeStartingChargerTemperature));
            serializer.endTag(null, "initial_charger_temp");

            serializer.startTag(null, "max_charger_temp");                  // Charger temperature (C)
            serializer.text(Integer.toString(chargeMaximumChargerTemperature));
            serializer.endTag(null, "max_charger_temp");

            serializer.startTag(null, "starting_charge_state");         //        New or PreExisting
            if (chargeStartingChargeState != null) {
                serializer.text(chargeStartingChargeState.name());
            } else {
                serializer.text("undefined");
            }
            serializer.endTag(null, "starting_charge_state");

            if (chargeEndingUIState != null) {
                serializer.startTag(null, "ending_ui_state");
                serializer.text(chargeEndingUIState.name());
                serializer.endTag(null, "ending_ui_state");
            }

            if (chargeLastError != null) {
                serializer.startTag(null, "last_error");
                serializer.text(chargeLastError.name());
                serializer.endTag(null, "last_error");
            }

            serializer.endTag(null, "charge");





            serializer.startTag(null, "sample_data");
            // Writes one sample element per committed Sample. Iteration uses the list's own
            // iterator, so samples committed during this loop are not guarded by the list's lock.
            for (Sample sample : sampleList) {
                serializer.startTag(null, "sample");
//===============
                serializer.startTag(null, "time_stamp");                    // Time stamp of this update
                serializer.text(Double.toString(sample.timeStamp));
                serializer.endTag(null, "time_stamp");

                serializer.startTag(null, "charge_state");
                if (sample.chargeState != null) {
                    serializer.text(sample.chargeState.name());
                } else {
                    serializer.text("undefined");
                }
                serializer.endTag(null, "charge_state");


                // Unlike the summary sections, these elements depend on the sampled values rather
                // than chemistry or cell count. A zero cell 1 voltage drops the whole group, and
                // any later cell at zero or below is skipped.
                if (sample.batteryCell1Voltage > 0) {

                    serializer.startTag(null, "cell_voltages");

                    serializer.startTag(null, "cell_1");
                    serializer.text(Double.toString(sample.batteryCell1Voltage));
                    serializer.endTag(null, "cell_1");

                    if (sample.batteryCell2Voltage > 0) {
                        serializer.startTag(null, "cell_2");
                        serializer.text(Double.toString(sample.batteryCell2Voltage));
                        serializer.endTag(null, "cell_2");
                    }

                    if (sample.batteryCell3Voltage > 0) {
                        serializer.startTag(null, "cell_3");
                        serializer.text(Double.toString(sample.batteryCell3Voltage));
                        serializer.endTag(null, "cell_3");
                    }

                    if (sample.batteryCell4Voltage > 0) {
                        serializer.startTag(null, "cell_4");
                        serializer.text(Double.toString(sample.batteryCell4Voltage));
                        serializer.endTag(null, "cell_4");
                    }

                    serializer.endTag(null, "cell_voltages");
                }



                serializer.startTag(null, "battery_voltage");
                serializer.text(Double.toString(sample.batteryVoltage));
                serializer.endTag(null, "battery_voltage");

                serializer.startTag(null, "current");
                serializer.text(Double.toString(sample.chargeCurrent));
                serializer.endTag(null, "current");

                serializer.startTag(null, "temperature");
                serializer.text(Integer.toString(sample.chargerTemperature));
                serializer.endTag(null, "temperature");

                serializer.startTag(null, "priority_state");        // Priority, NoPriority or OtherPortPriority
                if (sample.priorityState != null) {
                    serializer.text(sample.priorityState.name());
                } else {
                    serializer.text("undefined");
                }
                serializer.endTag(null, "priority_state");

                serializer.startTag(null, "mah_input");
                serializer.text(Integer.toString(sample.mAhInput));
                serializer.endTag(null, "mah_input");

                serializer.startTag(null, "charge_duration");
                serializer.text(Integer.toString(sample.chargeDuration));
                serializer.endTag(null, "charge_duration");

                // Discharge flags follow the summary rule instead: LiPo only, bounded by
                // batteryNumberOfCells.
                if (isLipoBattery) {

                    serializer.startTag(null, "cell_discharge_state");

                    if (batteryNumberOfCells > 0) {
                        serializer.startTag(null, "cell_1");
                        serializer.text(Integer.toString(sample.batteryCell1Discharging));
                        serializer.endTag(null, "cell_1");
                    }

                    if (batteryNumberOfCells > 1) {
                        serializer.startTag(null, "cell_2");
                        serializer.text(Integer.toString(sample.batteryCell2Discharging));
                        serializer.endTag(null, "cell_2");
                    }

                    if (batteryNumberOfCells > 2) {
                        serializer.startTag(null, "cell_3");
                        serializer.text(Integer.toString(sample.batteryCell3Discharging));
                        serializer.endTag(null, "cell_3");
                    }

                    if (batteryNumberOfCells > 3) {
                        serializer.startTag(null, "cell_4");
                        serializer.text(Integer.toString(sample.batteryCell4Discharging));
                        serializer.endTag(null, "cell_4");
                    }

                    serializer.endTag(null, "cell_discharge_state");

                }

                serializer.startTag(null, "available_power");
                // Example: availablePower 2550 becomes "25.5".
                serializer.text(Double.toString(sample.availablePower / 100.0));
                serializer.endTag(null, "available_power");

                // The per-sample predictions are also written only for LiPo kinds.
                if (isLipoBattery) {
                    serializer.startTag(null, "predicted_duration");
                    serializer.text(Double.toString(sample.predictedDuration));
                    serializer.endTag(null, "predicted_duration");

                    serializer.startTag(null, "predicted_hc_duration");
                    serializer.text(Double.toString(sample.predictedHCDuration));
                    serializer.endTag(null, "predicted_hc_duration");

                    serializer.startTag(null, "predicted_saturation_duration");
                    serializer.text(Double.toString(sample.predictedSaturationDuration));
                    serializer.endTag(null, "predicted_saturation_duration");

                    serializer.startTag(null, "predicted_balance_duration");
                    serializer.text(Double.toString(sample.predictedBalanceDuration));
                    serializer.endTag(null, "predicted_balance_duration");
                }
//===============
                serializer.endTag(null, "sample");
            }
            serializer.endTag(null, "sample_data");

            serializer.endTag(null, "charge_log"); // end log tag

            // endDocument closes any tags still open, and flush pushes buffered text into the gzip
            // stream before it is closed.
            serializer.endDocument();
            serializer.flush();
            zippedStream.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (IOException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Uploads any stored logs, including the one just written; outside tester mode, this call
        // does nothing.
        processFiles();
    }

}
