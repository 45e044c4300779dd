// Stand-in for the device's configuration daemon ("mcp"). There is no device on these machines:
// this class keeps the device's records in memory, loaded from the JSON data file named by the
// system property device.stub.file, and answers queries for a record type, optionally filtered by
// field = value. The data file is one object whose keys are record type names (the names in the
// schema modules, such as "sys_device" or "software_status") and whose values are arrays of
// records; a record is an object of field name to value (text, number or flag).
package com.f5.mcp;

import com.f5.mcp.data.DataObject;
import com.f5.mcp.schema.SchemaType;
import com.f5.mcp.schema.sys.SoftwareDesired;
import com.f5.mcp.schema.sys.SoftwareStatus;
import com.f5.mcp.schema.sys.SysModule;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.f5.rest.common.WellKnownPorts;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public final class DaemonStandIn {

    public static final String DATA_FILE_PROPERTY = "device.stub.file";

    /**
     * How long an install started by setSoftwareDesired stays "installing" before it is "complete".
     */
    static final long INSTALL_MILLIS = 10000;

    static final String STATUS_INSTALLING = "installing";
    static final String STATUS_COMPLETE = "complete";

    /**
     * Record type name to records. Null until the data file has been loaded.
     */
    private static Map<String, List<Map<String, String>>> records;

    private static Timer installTimer;

    private DaemonStandIn() {
    }

    /**
     * Answers a query for the records of a type.
     *
     * @param type the record type
     * @param field a field to filter on, or null for every record of the type
     * @param value the value the field must equal
     * @throws IOException when the data file cannot be read
     */
    public static synchronized List<DataObject> query(SchemaType type, String field, String value)
            throws IOException {
        List<DataObject> result = new ArrayList<DataObject>();
        for (Map<String, String> record : getRecords(type.getName())) {
            if (field == null || (value != null && value.equals(record.get(field)))) {
                result.add(new DataObject(record));
            }
        }
        return result;
    }

    /**
     * Changes what a boot volume should hold, as the device does when its software desired record
     * is modified. A new product, version or build starts an install onto the volume: its status
     * record takes the new software with status "installing", and "complete" after INSTALL_MILLIS.
     * An active flag of true makes the volume the active one (the stand-in's reboot into it).
     * Null arguments leave the field as it is.
     *
     * @throws IllegalArgumentException when the volume has no software desired record
     * @throws IOException when the data file cannot be read
     */
    public static synchronized void setSoftwareDesired(String volume, String product, String version,
            String build, Boolean active) throws IOException {
        Map<String, String> desired = findRecord(SysModule.SoftwareDesired.getName(),
                SoftwareDesired.VOLUME, volume);
        if (desired == null) {
            throw new IllegalArgumentException("No software desired record for volume " + volume);
        }
        Map<String, String> status = findRecord(SysModule.SoftwareStatus.getName(),
                SoftwareStatus.VOLUME, volume);
        if (status == null) {
            status = new LinkedHashMap<String, String>();
            status.put(SoftwareStatus.VOLUME, volume);
            status.put(SoftwareStatus.ACTIVE, Boolean.FALSE.toString());
            getRecords(SysModule.SoftwareStatus.getName()).add(status);
        }

        boolean isNewSoftware = false;
        isNewSoftware |= putChanged(desired, SoftwareDesired.PRODUCT, product);
        isNewSoftware |= putChanged(desired, SoftwareDesired.VERSION, version);
        isNewSoftware |= putChanged(desired, SoftwareDesired.BUILD, build);
        if (isNewSoftware) {
            startInstall(status, desired);
        }

        if (Boolean.TRUE.equals(active)) {
            for (Map<String, String> record : getRecords(SysModule.SoftwareDesired.getName())) {
                record.put(SoftwareDesired.ACTIVE, Boolean.toString(record == desired));
            }
            for (Map<String, String> record : getRecords(SysModule.SoftwareStatus.getName())) {
                record.put(SoftwareStatus.ACTIVE, Boolean.toString(record == status));
            }
        }
    }

    private static boolean putChanged(Map<String, String> record, String field, String value) {
        if (value == null || value.equals(record.get(field))) {
            return false;
        }
        record.put(field, value);
        return true;
    }

    private static void startInstall(final Map<String, String> status, Map<String, String> desired) {
        status.put(SoftwareStatus.PRODUCT, desired.get(SoftwareDesired.PRODUCT));
        status.put(SoftwareStatus.VERSION, desired.get(SoftwareDesired.VERSION));
        status.put(SoftwareStatus.BUILD, desired.get(SoftwareDesired.BUILD));
        status.put(SoftwareStatus.STATUS, STATUS_INSTALLING);

        // Finishes only this install: a later one onto the same volume replaces the software
        // fields, and this task then leaves the status alone.
        final String product = status.get(SoftwareStatus.PRODUCT);
        final String version = status.get(SoftwareStatus.VERSION);
        final String build = status.get(SoftwareStatus.BUILD);
        if (installTimer == null) {
            installTimer = new Timer("device stand-in installs", true);
        }
        installTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (DaemonStandIn.class) {
                    if (STATUS_INSTALLING.equals(status.get(SoftwareStatus.STATUS))
                            && product.equals(status.get(SoftwareStatus.PRODUCT))
                            && version.equals(status.get(SoftwareStatus.VERSION))
                            && build.equals(status.get(SoftwareStatus.BUILD))) {
                        status.put(SoftwareStatus.STATUS, STATUS_COMPLETE);
                    }
                }
            }
        }, INSTALL_MILLIS);
    }

    private static Map<String, String> findRecord(String type, String field, String value)
            throws IOException {
        for (Map<String, String> record : getRecords(type)) {
            if (value != null && value.equals(record.get(field))) {
                return record;
            }
        }
        return null;
    }

    /**
     * The records of a type, an empty list for a type the data file does not have. Loads the data
     * file on first use; a failed load is tried again on the next call.
     */
    private static List<Map<String, String>> getRecords(String type) throws IOException {
        if (records == null) {
            records = load();
        }
        List<Map<String, String>> list = records.get(type);
        if (list == null) {
            list = new ArrayList<Map<String, String>>();
            records.put(type, list);
        }
        return list;
    }

    private static final List<String> PRODUCT_TYPES = Arrays.asList("sys_device", "software_status",
            "software_desired", "software_image", "software_hotfix");

    private static Map<String, List<Map<String, String>>> load() throws IOException {
        String path = System.getProperty(DATA_FILE_PROPERTY);
        if (path == null || path.isEmpty()) {
            throw new IllegalStateException("The device stand-in has no data file: set the system property "
                    + DATA_FILE_PROPERTY);
        }

        JsonObject root;
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("Bad device stand-in data file " + path + ": " + e.getMessage(), e);
        }

        Map<String, List<Map<String, String>>> loaded = new HashMap<String, List<Map<String, String>>>();
        for (Map.Entry<String, JsonElement> type : root.entrySet()) {
            List<Map<String, String>> list = new ArrayList<Map<String, String>>();
            for (JsonElement element : type.getValue().getAsJsonArray()) {
                Map<String, String> record = new LinkedHashMap<String, String>();
                // The device's product, where a record has one and the file leaves it out.
                if (PRODUCT_TYPES.contains(type.getKey())) {
                    record.put("product", WellKnownPorts.BIG_IP_PRODUCT);
                }
                for (Map.Entry<String, JsonElement> field : element.getAsJsonObject().entrySet()) {
                    JsonElement value = field.getValue();
                    if (value.isJsonNull()) {
                        continue;
                    }
                    record.put(field.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
                }
                list.add(record);
            }
            loaded.put(type.getKey(), list);
        }

        // A volume's desired software is what it holds, unless the data file says otherwise.
        if (!loaded.containsKey(SysModule.SoftwareDesired.getName())) {
            List<Map<String, String>> desired = new ArrayList<Map<String, String>>();
            List<Map<String, String>> statuses = loaded.get(SysModule.SoftwareStatus.getName());
            if (statuses != null) {
                for (Map<String, String> status : statuses) {
                    Map<String, String> record = new LinkedHashMap<String, String>();
                    copyField(status, SoftwareStatus.VOLUME, record, SoftwareDesired.VOLUME);
                    copyField(status, SoftwareStatus.PRODUCT, record, SoftwareDesired.PRODUCT);
                    copyField(status, SoftwareStatus.VERSION, record, SoftwareDesired.VERSION);
                    copyField(status, SoftwareStatus.BUILD, record, SoftwareDesired.BUILD);
                    copyField(status, SoftwareStatus.ACTIVE, record, SoftwareDesired.ACTIVE);
                    desired.add(record);
                }
            }
            loaded.put(SysModule.SoftwareDesired.getName(), desired);
        }
        return loaded;
    }

    private static void copyField(Map<String, String> from, String fromField, Map<String, String> to,
            String toField) {
        if (from.containsKey(fromField)) {
            to.put(toField, from.get(fromField));
        }
    }
}
