/*
 * Carries a WHITEBOX_TEST_DATA reference and a fixed 250-entry byte blob, and converts them to and
 * from a 251-byte payload in msgPayload. Callers fill the fields and call pack before sending, or
 * call unpack on a received payload before reading the getters.
 */
package com.garmevel.peaklink;

/**
 * PeakMessage_Whitebox_Test_Data_Result_v2 - RTTI: WHITEBOX_TEST_DATA_RESULT, version 2
 */
public class PeakMessage_Whitebox_Test_Data_Result_v2 extends PeakMessage
{
    // Messages  Defines
    public static final int BLOB_LENGTH = 250; // BLOB 

    // Message Payload Members
    private WHITEBOX_TEST_DATA reference = WHITEBOX_TEST_DATA.values()[0];
    /**
     * Always 250 entries, each meant to hold one unsigned byte; the array is allocated once and
     * only ever overwritten in place.
     */
    private final short[] blob = new short[BLOB_LENGTH]; 

    /**
     * PeakMessage_Whitebox_Test_Data_Result_v2 constructor
     */
    public PeakMessage_Whitebox_Test_Data_Result_v2()
    {
        super();
        msgId = PeakMessage.MessageId.WHITEBOX_TEST_DATA_RESULT;
        // 1 byte for the reference plus BLOB_LENGTH (250) blob bytes gives 251.
        length = 251;
        version = 2;
    }

    /**
     * PeakMessage_Whitebox_Test_Data_Result_v2 constructor
     * @param reference - WHITEBOX_TEST_DATA
     * @param blob - uint8_t[250]
     */
    public PeakMessage_Whitebox_Test_Data_Result_v2(WHITEBOX_TEST_DATA reference, short blob[])
    {
        this();
        this.reference = reference;
        // A null blob is ignored; a shorter one fills only its own length, so with 10 entries,
        // positions 10 to 249 stay zero; a longer one is cut at 250.
        if (blob != null)
            System.arraycopy(blob, 0, this.blob, 0, Math.min(BLOB_LENGTH, blob.length));
    }

    /**
     * PeakMessage_Whitebox_Test_Data_Result_v2::set_reference
     * @param reference - WHITEBOX_TEST_DATA
     */
    public void set_reference(WHITEBOX_TEST_DATA reference)
    {
        this.reference = reference;
    }

    /**
     * PeakMessage_Whitebox_Test_Data_Result_v2::get_reference
     * @return reference - WHITEBOX_TEST_DATA
     */
    public WHITEBOX_TEST_DATA get_reference()
    {
        return reference;
    }

    /**
     * PeakMessage_Whitebox_Test_Data_Result_v2::set_blob
     * @param blob - uint8_t[250]
     */
    public void set_blob(short blob[])
    {
        // Same copy rules as the constructor; entries past the input's length keep whatever they
        // held before.
        if (blob != null)
            System.arraycopy(blob, 0, this.blob, 0, Math.min(BLOB_LENGTH, blob.length));
    }

    /**
     * PeakMessage_Whitebox_Test_Data_Result_v2::get_blob
     * @return blob - uint8_t[250]
     */
    public final short[] get_blob()
    {
        // Returns the field itself, not a copy, so a caller's writes to it change what pack sends.
        return blob;
    }

    /**
     * PeakMessage_Whitebox_Test_Data_Result_v2::pack
     */
    @Override
    public void pack()
    {
        // Put message contents into msgPayload
        msgPayload.reset();
        msgPayload.putUByte((short) reference.getVal());
        // Always writes all 250 entries, whatever was set.
        msgPayload.putUBytes(blob, BLOB_LENGTH);
    }

    /**
     * PeakMessage_Whitebox_Test_Data_Result_v2::unpack
     */
    @Override
    public void unpack()
    {
        // Get message contents from msgPayload
        msgPayload.reset();
        reference = WHITEBOX_TEST_DATA.fromVal(msgPayload.getUByte());
        // The & 0xFF keeps only the low 8 bits, so each stored entry lies in 0 to 255.
        for (int i = 0; i < BLOB_LENGTH; i++)
            blob[i] = (short) (msgPayload.getUByte() & 0xFF);
    }
}
