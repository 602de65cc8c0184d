/*
 * Holds one battery configuration result that also carries a port reference, a battery id version
 * and a manufacture date, and converts it to and from the msgPayload bytes inherited from
 * PeakMessage. The no-argument constructor tags the message as BATTERY_CONFIG_RESULT with length
 * 37 and version 2. The full constructor calls it before copying each argument. pack writes the
 * three 16-bit values first, then the single-byte fields and the two fixed arrays, and ends with
 * battery_id_version. unpack must read back in exactly that order.
 */
package com.garmevel.peaklink;

public class PeakMessage_Battery_Config_Result_v2 extends PeakMessage {
    /**
     * Enum fields default to the first constant of their enum, so packing a new instance works.
     * status, port_ref, chemistry and lipo_option are each dereferenced through getVal in pack, so
     * a null in any of them makes pack throw a NullPointerException.
     */
    public STATUS status = STATUS.values()[0];
    public PORT_REFERENCE port_ref = PORT_REFERENCE.values()[0];
    public short id_batt;
    public CHEMISTRY chemistry = CHEMISTRY.values()[0];
    public short cell_count;
    public short charge_current;
    public short crating;
    public short mah_rating;
    public short brand;
    public short max_lipo_cell_voltage;
    public static final int MODEL_NUM_LENGTH = 10;
    /**
     * The array is final with a fixed length of 10. It is only ever filled in place, which keeps
     * the payload size constant.
     */
    public final short[] model_num = new short[MODEL_NUM_LENGTH];
    public int charge_count;
    public int discharge_count;
    public short charger_error_code;
    public LIPO_OPTION lipo_option = LIPO_OPTION.values()[0];
    public static final int BATTERY_UID_LENGTH = 8;
    public final short[] battery_uid = new short[BATTERY_UID_LENGTH];
    public short battery_id_version;
    /**
     * This value is held as an int but written and read as a UShort, the third value in the
     * payload.
     */
    public int battery_manufacture_date;

    public PeakMessage_Battery_Config_Result_v2() {
        msgId = MessageId.BATTERY_CONFIG_RESULT;
        // 37 is the byte total of pack if a UShort takes two bytes and a UByte one: 6 for the
        // three 16-bit values, 10 for the single bytes from status through max_lipo_cell_voltage,
        // 10 for model_num, 2 for the error code and lipo option, 8 for battery_uid and 1 for
        // battery_id_version.
        length = 37;
        version = 2;
    }

    public PeakMessage_Battery_Config_Result_v2(STATUS status, PORT_REFERENCE port_ref, short id_batt, CHEMISTRY chemistry, short cell_count, short charge_current, short crating, short mah_rating, short brand, short max_lipo_cell_voltage, short[] model_num, int charge_count, int discharge_count, short charger_error_code, LIPO_OPTION lipo_option, short[] battery_uid, short battery_id_version, int battery_manufacture_date) {
        this();

        this.status = status;
        this.port_ref = port_ref;
        this.id_batt = id_batt;
        this.chemistry = chemistry;
        this.cell_count = cell_count;
        this.charge_current = charge_current;
        this.crating = crating;
        this.mah_rating = mah_rating;
        this.brand = brand;
        this.max_lipo_cell_voltage = max_lipo_cell_voltage;
        // A null array is skipped and a long one is cut to MODEL_NUM_LENGTH. A 3-element array
        // fills indices 0 to 2 and leaves 3 to 9 at zero.
        if (model_num != null) {
            System.arraycopy(model_num, 0, this.model_num, 0, Math.min(MODEL_NUM_LENGTH, model_num.length));
        }
        this.charge_count = charge_count;
        this.discharge_count = discharge_count;
        this.charger_error_code = charger_error_code;
        this.lipo_option = lipo_option;
        // The same rule holds for battery_uid with a limit of 8. A 12-element array contributes
        // only its first 8 elements.
        if (battery_uid != null) {
            System.arraycopy(battery_uid, 0, this.battery_uid, 0, Math.min(BATTERY_UID_LENGTH, battery_uid.length));
        }
        this.battery_id_version = battery_id_version;
        this.battery_manufacture_date = battery_manufacture_date;
    }

    public void set_status(STATUS status) {
        this.status = status;
    }

    public STATUS get_status() {
        return status;
    }

    public void set_port_ref(PORT_REFERENCE port_ref) {
        this.port_ref = port_ref;
    }

    public PORT_REFERENCE get_port_ref() {
        return port_ref;
    }

    public void set_id_batt(short id_batt) {
        this.id_batt = id_batt;
    }

    public short get_id_batt() {
        return id_batt;
    }

    public void set_chemistry(CHEMISTRY chemistry) {
        this.chemistry = chemistry;
    }

    public CHEMISTRY get_chemistry() {
        return chemistry;
    }

    public void set_cell_count(short cell_count) {
        this.cell_count = cell_count;
    }

    public short get_cell_count() {
        return cell_count;
    }

    public void set_charge_current(short charge_current) {
        this.charge_current = charge_current;
    }

    public short get_charge_current() {
        return charge_current;
    }

    public void set_crating(short crating) {
        this.crating = crating;
    }

    public short get_crating() {
        return crating;
    }

    public void set_mah_rating(short mah_rating) {
        this.mah_rating = mah_rating;
    }

    public short get_mah_rating() {
        return mah_rating;
    }

    public void set_brand(short brand) {
        this.brand = brand;
    }

    public short get_brand() {
        return brand;
    }

    public void set_max_lipo_cell_voltage(short max_lipo_cell_voltage) {
        this.max_lipo_cell_voltage = max_lipo_cell_voltage;
    }

    public short get_max_lipo_cell_voltage() {
        return max_lipo_cell_voltage;
    }

    public void set_model_num(short[] model_num) {
        if (model_num != null) {
            System.arraycopy(model_num, 0, this.model_num, 0, Math.min(MODEL_NUM_LENGTH, model_num.length));
        }
    }

    public final short[] get_model_num() {
        return model_num;
    }

    public void set_charge_count(int charge_count) {
        this.charge_count = charge_count;
    }

    public int get_charge_count() {
        return charge_count;
    }

    public void set_discharge_count(int discharge_count) {
        this.discharge_count = discharge_count;
    }

    public int get_discharge_count() {
        return discharge_count;
    }

    public void set_charger_error_code(short charger_error_code) {
        this.charger_error_code = charger_error_code;
    }

    public short get_charger_error_code() {
        return charger_error_code;
    }

    public void set_lipo_option(LIPO_OPTION lipo_option) {
        this.lipo_option = lipo_option;
    }

    public LIPO_OPTION get_lipo_option() {
        return lipo_option;
    }

    /**
     * Copies at most 8 elements into the existing array and ignores null. Positions past a short
     * input keep their previous contents rather than being cleared.
     */
    public void set_battery_uid(short[] battery_uid) {
        if (battery_uid != null) {
            System.arraycopy(battery_uid, 0, this.battery_uid, 0, Math.min(BATTERY_UID_LENGTH, battery_uid.length));
        }
    }

    /**
     * Hands out the internal array, so a caller's writes change the next pack output and the next
     * unpack overwrites what the caller holds.
     */
    public final short[] get_battery_uid() {
        return battery_uid;
    }

    public void set_battery_id_version(short battery_id_version) {
        this.battery_id_version = battery_id_version;
    }

    public short get_battery_id_version() {
        return battery_id_version;
    }

    public void set_battery_manufacture_date(int battery_manufacture_date) {
        this.battery_manufacture_date = battery_manufacture_date;
    }

    public int get_battery_manufacture_date() {
        return battery_manufacture_date;
    }

    /**
     * The put order here defines the payload layout, and unpack mirrors it call for call.
     * Reordering, adding or removing a field in one method without the other misaligns every field
     * after it.
     */
    public void pack() {
        msgPayload.reset();
        msgPayload.putUShort(charge_count);
        msgPayload.putUShort(discharge_count);
        msgPayload.putUShort(battery_manufacture_date);
        msgPayload.putUByte((short) status.getVal());
        // port_ref sits directly after status, so every later byte is one position further on than
        // it would be without it.
        msgPayload.putUByte((short) port_ref.getVal());
        msgPayload.putUByte(id_batt);
        msgPayload.putUByte((short) chemistry.getVal());
        msgPayload.putUByte(cell_count);
        msgPayload.putUByte(charge_current);
        msgPayload.putUByte(crating);
        msgPayload.putUByte(mah_rating);
        msgPayload.putUByte(brand);
        msgPayload.putUByte(max_lipo_cell_voltage);
        // Always writes MODEL_NUM_LENGTH entries whatever the caller set, so the payload size
        // stays fixed.
        msgPayload.putUBytes(model_num, MODEL_NUM_LENGTH);
        msgPayload.putUByte(charger_error_code);
        msgPayload.putUByte((short) lipo_option.getVal());
        msgPayload.putUBytes(battery_uid, BATTERY_UID_LENGTH);
        // battery_id_version is the last byte, so the 37 set in length counts it.
        msgPayload.putUByte(battery_id_version);
    }

    /**
     * Rebuilds every field from msgPayload in pack order. The arrays are filled in place, and each
     * enum comes back through its fromVal.
     */
    public void unpack() {
        msgPayload.reset();
        charge_count = msgPayload.getUShort();
        discharge_count = msgPayload.getUShort();
        battery_manufacture_date = msgPayload.getUShort();
        status = STATUS.fromVal(msgPayload.getUByte());
        port_ref = PORT_REFERENCE.fromVal(msgPayload.getUByte());
        id_batt = msgPayload.getUByte();
        chemistry = CHEMISTRY.fromVal(msgPayload.getUByte());
        cell_count = msgPayload.getUByte();
        charge_current = msgPayload.getUByte();
        crating = msgPayload.getUByte();
        mah_rating = msgPayload.getUByte();
        brand = msgPayload.getUByte();
        max_lipo_cell_voltage = msgPayload.getUByte();
        for (int i = 0; i < MODEL_NUM_LENGTH; i++) {
            // Masking with 0xFF keeps only the low eight bits, so each element stays in 0 to 255.
            model_num[i] = (short) (msgPayload.getUByte() & 0xFF);
        }
        charger_error_code = msgPayload.getUByte();
        lipo_option = LIPO_OPTION.fromVal(msgPayload.getUByte());
        for (int i = 0; i < BATTERY_UID_LENGTH; i++) {
            battery_uid[i] = (short) (msgPayload.getUByte() & 0xFF);
        }
        // Read last, matching its position at the end of pack.
        battery_id_version = msgPayload.getUByte();
    }

}
