package com.garmevel.peaklink;

/**
 * PeakMessage_Firmware_Update_v1 - RTTI: FIRMWARE_UPDATE
 */
public class PeakMessage_Firmware_Update_v1 extends PeakMessage
{
    // Messages  Defines

    public static final int BLOCK_DATA_LENGTH = 248; // BLOCK_DATA 

    // Message Payload Members
    private short command;
    /**
     * An int holds index because the wire field is an unsigned 16-bit value, 0..65535, which does
     * not fit a short.
     */
    private int index;
    private short size;
    private final short[] block_data = new short[BLOCK_DATA_LENGTH]; 

    /**
     * PeakMessage_Firmware_Update_v1 constructor
     */
    public PeakMessage_Firmware_Update_v1()
    {
        super();
        msgId = PeakMessage.MessageId.FIRMWARE_UPDATE;
        // The payload is 252 bytes: 2 for index, 1 each for command and size, and 248 of block
        // data. Keep this in step with pack.
        length = 252;
        version = 1;
    }

    /**
     * PeakMessage_Firmware_Update_v1 constructor
     * @param command - uint8_t
     * @param index - uint16_t
     * @param size - uint8_t
     * @param block_data - uint8_t[248]
     */
    public PeakMessage_Firmware_Update_v1(short command, int index, short size, short block_data[])
    {
        this();
        this.command = command;
        this.index = index;
        this.size = size;
        // A null array keeps the current block data. A shorter array overwrites only its leading
        // entries. A longer one is cut at 248.
        if (block_data != null)
            System.arraycopy(block_data, 0, this.block_data, 0, Math.min(BLOCK_DATA_LENGTH, block_data.length));
    }

    /**
     * PeakMessage_Firmware_Update_v1::set_command
     * @param command - uint8_t
     */
    public void set_command(short command)
    {
        this.command = command;
    }

    /**
     * PeakMessage_Firmware_Update_v1::get_command
     * @return command - uint8_t
     */
    public short get_command()
    {
        return command;
    }

    /**
     * PeakMessage_Firmware_Update_v1::set_index
     * @param index - uint16_t
     */
    public void set_index(int index)
    {
        this.index = index;
    }

    /**
     * PeakMessage_Firmware_Update_v1::get_index
     * @return index - uint16_t
     */
    public int get_index()
    {
        return index;
    }

    /**
     * PeakMessage_Firmware_Update_v1::set_size
     * @param size - uint8_t
     */
    public void set_size(short size)
    {
        this.size = size;
    }

    /**
     * PeakMessage_Firmware_Update_v1::get_size
     * @return size - uint8_t
     */
    public short get_size()
    {
        return size;
    }

    /**
     * PeakMessage_Firmware_Update_v1::set_block_data
     * @param block_data - uint8_t[248]
     */
    public void set_block_data(short block_data[])
    {
        if (block_data != null)
            System.arraycopy(block_data, 0, this.block_data, 0, Math.min(BLOCK_DATA_LENGTH, block_data.length));
    }

    /**
     * PeakMessage_Firmware_Update_v1::get_block_data
     * @return block_data - uint8_t[248]
     */
    public final short[] get_block_data()
    {
        // Returns the internal array, not a copy, so writes through it change what the next pack
        // sends.
        return block_data;
    }

    /**
     * PeakMessage_Firmware_Update_v1::pack
     */
    @Override
    public void pack()
    {
        // Put message contents into msgPayload
        msgPayload.reset();
        // The wire order is index, command, size, then data, which differs from the field order.
        // unpack must read in this same order.
        msgPayload.putUShort(index);
        msgPayload.putUByte(command);
        msgPayload.putUByte(size);
        // All 248 entries are sent whatever size holds.
        msgPayload.putUBytes(block_data, BLOCK_DATA_LENGTH);
    }

    /**
     * PeakMessage_Firmware_Update_v1::unpack
     */
    @Override
    public void unpack()
    {
        // Get message contents from msgPayload
        msgPayload.reset();
        index = msgPayload.getUShort();
        command = msgPayload.getUByte();
        size = msgPayload.getUByte();
        // Always consumes 248 bytes regardless of size. The mask keeps each entry in 0..255.
        for (int i = 0; i < BLOCK_DATA_LENGTH; i++)
            block_data[i] = (short) (msgPayload.getUByte() & 0xFF);
    }
}
