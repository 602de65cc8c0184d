/*
 * Holds one battery configuration result and converts it to and from the byte payload in
 * msgPayload, which it inherits from PeakMessage. The no-argument constructor sets the message id
 * to BATTERY_CONFIG_RESULT, the length to 33 and the version to 1. The full constructor calls it
 * first and then copies every field. To send, callers fill the fields through the constructor, the
 * public fields or the setters and then call pack. For received data they call unpack and read the
 * fields back. pack and unpack go through the fields in one shared order that differs from the
 * declaration order, starting with the two counts.
 */
package com.garmevel.peaklink;

public class PeakMessage_Battery_Config_Result_v1 extends PeakMessage {
    /**
     * Each enum field starts at the first constant of its enum, so a new instance can be packed
     * without setting it. pack calls getVal on status, chemistry and lipo_option, so setting any
     * of them to null makes pack throw a NullPointerException.
     */
    public STATUS status = STATUS.values()[0];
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
     * The reference is final and the array always has MODEL_NUM_LENGTH elements, so the setters
     * copy into it instead of replacing it.
     */
    public final short[] model_num = new short[MODEL_NUM_LENGTH];
    public int charge_count;
    public int discharge_count;
    public short charger_error_code;
    public LIPO_OPTION lipo_option = LIPO_OPTION.values()[0];
    public static final int BATTERY_UID_LENGTH = 8;
    public final short[] battery_uid = new short[BATTERY_UID_LENGTH];

    public PeakMessage_Battery_Config_Result_v1() {
        msgId = MessageId.BATTERY_CONFIG_RESULT;
        // 33 matches what pack writes if a UShort takes two bytes and a UByte one: 4 for the two
        // counts, 9 for the single-byte fields, 10 for model_num, 2 for the error code and lipo
        // option, and 8 for battery_uid. A field added to pack needs this number raised to match.
        length = 33;
        version = 1;
    }

    public PeakMessage_Battery_Config_Result_v1(STATUS status, short id_batt, CHEMISTRY chemistry, short cell_count, short charge_current, short crating, short mah_rating, short brand, short max_lipo_cell_voltage, short[] model_num, int charge_count, int discharge_count, short charger_error_code, LIPO_OPTION lipo_option, short[] battery_uid) {
        this();

        this.status = status;
        this.id_batt = id_batt;
        this.chemistry = chemistry;
        this.cell_count = cell_count;
        this.charge_current = charge_current;
        this.crating = crating;
        this.mah_rating = mah_rating;
        this.brand = brand;
        this.max_lipo_cell_voltage = max_lipo_cell_voltage;
        // A null array leaves model_num unchanged. A shorter array fills only its first elements:
        // a 4-element array sets indices 0 to 3, and indices 4 to 9 stay zero. A longer array is
        // cut to 10 elements.
        if (model_num != null) {
            System.arraycopy(model_num, 0, this.model_num, 0, Math.min(MODEL_NUM_LENGTH, model_num.length));
        }
        this.charge_count = charge_count;
        this.discharge_count = discharge_count;
        this.charger_error_code = charger_error_code;
        this.lipo_option = lipo_option;
        if (battery_uid != null) {
            System.arraycopy(battery_uid, 0, this.battery_uid, 0, Math.min(BATTERY_UID_LENGTH, battery_uid.length));
        }
    }

    public void set_status(STATUS status) {
        this.status = status;
    }

    public STATUS get_status() {
        return status;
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

    /**
     * Copies at most 10 elements into the existing buffer and ignores null. Elements past the
     * input's length keep what they held before, so a shorter array does not clear old trailing
     * values.
     */
    public void set_model_num(short[] model_num) {
        if (model_num != null) {
            System.arraycopy(model_num, 0, this.model_num, 0, Math.min(MODEL_NUM_LENGTH, model_num.length));
        }
    }

    /**
     * Returns the internal array itself, not a copy, so writes into it change what the next pack
     * sends.
     */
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

    public void set_battery_uid(short[] battery_uid) {
        if (battery_uid != null) {
            System.arraycopy(battery_uid, 0, this.battery_uid, 0, Math.min(BATTERY_UID_LENGTH, battery_uid.length));
        }
    }

    public final short[] get_battery_uid() {
        return battery_uid;
    }

    /**
     * The order of the put calls here is the payload layout, with the counts first and battery_uid
     * last. unpack reads in the same order, so a change must be made in both methods or every
     * later field shifts.
     */
    public void pack() {
        msgPayload.reset();
        msgPayload.putUShort(charge_count);
        msgPayload.putUShort(discharge_count);
        // Each enum is written as its getVal number cast to short, and unpack turns that value
        // back into a constant with fromVal.
        msgPayload.putUByte((short) status.getVal());
        msgPayload.putUByte(id_batt);
        msgPayload.putUByte((short) chemistry.getVal());
        msgPayload.putUByte(cell_count);
        msgPayload.putUByte(charge_current);
        msgPayload.putUByte(crating);
        msgPayload.putUByte(mah_rating);
        msgPayload.putUByte(brand);
        msgPayload.putUByte(max_lipo_cell_voltage);
        // Always writes MODEL_NUM_LENGTH entries from the buffer, so the payload size does not
        // depend on how many elements a caller set.
        msgPayload.putUBytes(model_num, MODEL_NUM_LENGTH);
        msgPayload.putUByte(charger_error_code);
        msgPayload.putUByte((short) lipo_option.getVal());
        msgPayload.putUBytes(battery_uid, BATTERY_UID_LENGTH);
    }

    /**
     * Overwrites every field from msgPayload in pack order. Both arrays are filled in place, so
     * arrays taken earlier from the getters see the new values.
     */
    public void unpack() {
        msgPayload.reset();
        charge_count = msgPayload.getUShort();
        discharge_count = msgPayload.getUShort();
        status = STATUS.fromVal(msgPayload.getUByte());
        id_batt = msgPayload.getUByte();
        chemistry = CHEMISTRY.fromVal(msgPayload.getUByte());
        cell_count = msgPayload.getUByte();
        charge_current = msgPayload.getUByte();
        crating = msgPayload.getUByte();
        mah_rating = msgPayload.getUByte();
        brand = msgPayload.getUByte();
        max_lipo_cell_voltage = msgPayload.getUByte();
        for (int i = 0; i < MODEL_NUM_LENGTH; i++) {
            // The & 0xFF keeps only the low eight bits, so each stored element lies in 0 to 255.
            model_num[i] = (short) (msgPayload.getUByte() & 0xFF);
        }
        charger_error_code = msgPayload.getUByte();
        lipo_option = LIPO_OPTION.fromVal(msgPayload.getUByte());
        for (int i = 0; i < BATTERY_UID_LENGTH; i++) {
            battery_uid[i] = (short) (msgPayload.getUByte() & 0xFF);
        }
    }

}
