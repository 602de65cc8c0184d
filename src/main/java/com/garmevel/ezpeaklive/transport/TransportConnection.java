/*
 * Frames bytes for one device link over two channels: a BLE control channel whose packets start
 * with 0xbb, and a PEAK message channel whose packets start with 'N' and end with a two-byte CRC.
 * bleDataReceived and peakDataReceived append received bytes to per-channel circular buffers and
 * then parse them. BLE link replies drive validation and disconnection, and checked PEAK frames go
 * to the delegate in batches. Sending takes three steps: sendMessage (or an ACK reply) queues
 * whole packets, processOutPackets moves one queued packet into an outgoing circular buffer
 * (adding sequence number and CRC for PEAK), and processOutBuffer hands it to the delegate in
 * chunks of at most 20 bytes. Outgoing PEAK data moves only after a valid BLE link reply followed
 * by connectionComplete.
 */
package com.garmevel.ezpeaklive.transport;

import android.util.Log;

import com.garmevel.ezpeaklive.MainViewModel;
import com.garmevel.ezpeaklive.util.ByteBufferArray;
import com.garmevel.ezpeaklive.util.StringUtil;
import com.garmevel.ezpeaklive.util.TimeUtil;
import com.garmevel.peaklink.CRC;
import com.garmevel.peaklink.PeakMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

class TransportConnection {

    /////////////////////////////////////////////////
    ////////////////// PROTECTED ////////////////////
    /////////////////////////////////////////////////

    protected final String TAG = getClass().getSimpleName();

    /////////////////////////////////////////////////
    ////////////////// PUBLIC ///////////////////////
    /////////////////////////////////////////////////

    TransportConnection(String connectionId, TransportConnectionDelegate delegate) {
        _connectionId = connectionId;
        _delegate = delegate;
    }

    boolean isConnected() {
        return _connected;
    }

    void connect() {
        //when we first connect, we set validated and connected to false.
        //once validation happens, we set valid to true
        //then, after validation, the transport set connected = true
        _validated = false;
        _connected = false;
    }

    /**
     * Clears both flags and notifies the delegate before taking any lock. It then holds all four
     * buffer locks so no parse or write is midway while every pending incoming and outgoing byte
     * is discarded. The queued packet lists are left as they are, so packets queued before the
     * drop stay queued.
     */
    void disconnect() {
        _validated = false;
        _connected = false;
        _delegate.connectionChanged(this, false);

        // wait for sends affected by this connection to finish and lock them
        // so we don't stomp any writing happening on other threads
        _incomingBLELock.lock();
        _incomingPEAKLock.lock();
        _outgoingBLELock.lock();
        _outgoingPEAKLock.lock();

        //purge contents of incoming/outgoing buffers
        _incomingBLE_CB.index = 0;
        _incomingBLE_CB.length = 0;

        _outgoingBLE_CB.index = 0;
        _outgoingBLE_CB.length = 0;

        _incomingPEAK_CB.index = 0;
        _incomingPEAK_CB.length = 0;

        _outgoingPEAK_CB.index = 0;
        _outgoingPEAK_CB.length = 0;

        _incomingBLELock.unlock();
        _incomingPEAKLock.unlock();
        _outgoingBLELock.unlock();
        _outgoingPEAKLock.unlock();
    }

    /**
     * Does nothing until a BLE link reply has set _validated. Once it succeeds, processOutPackets
     * and processOutBuffer start moving PEAK data.
     */
    void connectionComplete() {
        if (!_validated) return;   //too early!
        _connected = true;
        _delegate.connectionChanged(this, true);
    }

    final String getConnectionId() {
        return _connectionId;
    }

    // see if there is a valid packet that is being contained in the buffer
    // and return it if so.
    private void processInBLEBuffer() {
        // Extracts at most one packet per call. Any bytes after it stay buffered until the next
        // bleDataReceived or processInBuffer call.
        _incomingBLELock.lock();

        // first, pop off all the leading bytes until we get one that looks like
        // the start of a packet.
        while (_incomingBLE_CB.length > 0) {
            // Bytes are dropped one at a time until a 0xbb start byte is at the head. index only
            // grows and is reduced modulo BUFFER_SIZE on each access.
            int in = _incomingBLE_CB.buffer[_incomingBLE_CB.index % BUFFER_SIZE] & 0xff;
            if (BLE_SOP_BYTE == in) break;
            _incomingBLE_CB.index++;
            _incomingBLE_CB.length--;
        }

        int bufLen = _incomingBLE_CB.length;

        //we need at least three bytes to build a header from
        if (bufLen < BLE_HEADER_LENGTH) {
            _incomingBLELock.unlock();
            return;
        }

        //let's build our header.
        byte[] bleHeader = new byte[BLE_HEADER_LENGTH];
        for (int i = 0; i < BLE_HEADER_LENGTH; i++) {
            bleHeader[i] = _incomingBLE_CB.buffer[(_incomingBLE_CB.index + i) % BUFFER_SIZE];
        }

        //we got enough for a valid header!
        int sop = bleHeader[0] & 0xff;
        // The BLE length byte counts the whole packet, header included. For example, bb 04 10 00
        // is a four-byte LINK reply whose fourth byte is the result code.
        int length = bleHeader[1] & 0xff;
        int cmd = bleHeader[2] & 0xff;

        //a zero length can never be consumed, so drop the start byte and resync
        if (length == 0) {
            _incomingBLE_CB.index++;
            _incomingBLE_CB.length--;
            _incomingBLELock.unlock();
            return;
        }

        //do we still have enough data remaining to build out the full buffer?
        if (length > bufLen) {
            //not yet.
            _incomingBLELock.unlock();
            return;
        }

        // we've got enough data to make a buffer that matches the size
        // desired for this packet!
        byte[] inPkt = new byte[length];
        for (int i = 0; i < length; i++) {
            // Copying and consuming happen in one pass by advancing index, and length is reduced
            // after the loop. A length of 1 or 2 gives a packet shorter than the header, which
            // blePacketsAvailable skips.
            inPkt[i] = _incomingBLE_CB.buffer[(_incomingBLE_CB.index++) % BUFFER_SIZE];
        }

        // update our buffer...
        _incomingBLE_CB.length -= Math.min(length, _incomingBLE_CB.length);

        // The buffer lock is released before dispatch, so blePacketsAvailable runs holding only
        // _processInPacketsLock.
        _incomingBLELock.unlock();

        MainViewModel.i.log(Log.VERBOSE, TAG, String.format("%s: Read BLE message: sop = 0x%02x / length = %d / cmd = 0x%02x", _connectionId, sop, length, cmd));

        _processInPacketsLock.lock();
        // blePacketsAvailable handles and then clears this list under the same lock, so no BLE
        // packet stays in it between calls.
        _incomingBLEPackets.add(inPkt);

        if (_incomingBLEPackets.size() > 0) {
            blePacketsAvailable();
        }

        _processInPacketsLock.unlock();
    }

    public boolean getConnected () { return _connected; }
    public boolean getValidated () { return _validated; }

    private void processInPEAKBuffer() {
        // Unlike the BLE parser, this loops and can extract several frames per call. Frames
        // collected by the loop are delivered together once fewer than five bytes remain.
        final int kMinBytesNeeded = 5; // SOP, LENGTH, PSEQ, MESSAGE_ID, VERSION

        /// quickly validate there are enough bytes available and the packet matches the desired length
        _incomingPEAKLock.lock();

        while (_incomingPEAK_CB.length >= kMinBytesNeeded) {

            while (_incomingPEAK_CB.length > 0) {
                // The head is skipped forward to the next 'N' start byte. Bytes discarded here are
                // not logged.
                int in = _incomingPEAK_CB.buffer[_incomingPEAK_CB.index % BUFFER_SIZE] & 0xff;
                if ('N' == in) break;
                _incomingPEAK_CB.index++;
                _incomingPEAK_CB.length--;
            }

            //do we have enough bytes to continue?
            if (_incomingPEAK_CB.length < kMinBytesNeeded) {
                _incomingPEAKLock.unlock();
                return;
            }

            byte[] headerBytes = new byte[kMinBytesNeeded];
            for (int i = 0; i < kMinBytesNeeded; i++) {
                headerBytes[i] = _incomingPEAK_CB.buffer[(_incomingPEAK_CB.index + i) % BUFFER_SIZE];
            }

            byte sop = headerBytes[0];

            // LENGTH counts payload bytes only, so a frame is the payload plus 5 header bytes plus
            // 2 CRC bytes. A 3-byte payload gives msgLen 10.
            int length = headerBytes[1] & 0xff;
            byte pseq = headerBytes[2];
            int msgId = headerBytes[3] & 0xff;
            // A version byte of 0 becomes 1 and values above MAX_VERSION are capped, so version -
            // 1 is a usable row index for the length and CRC tables.
            int version = Math.min(Math.max(1, headerBytes[4] & 0xff), PeakMessage.MAX_VERSION);

            boolean calcError = false;
            int msgLen = length + 7; // packet includes SOP, LENGTH, PSEQ, MESSAGE_ID, VERSION and CRC (2 bytes)

            // do we still have enough data remaining to build out the full buffer?
            if (msgLen > _incomingPEAK_CB.length) {
                _incomingPEAKLock.unlock();
                return;
            }

            // A msgId beyond the end of either table row counts as unknown with an expected length
            // of 0. That forces the mismatch branch, so the CRC table is never indexed with it.
            boolean knownMsgId = msgId < PeakMessage.PEAKLINK_MESSAGE_LENGTHS[version - 1].length
                    && msgId < PeakMessage.PEAKLINK_MESSAGE_CRCS[version - 1].length;
            int expectedLength = knownMsgId ? PeakMessage.PEAKLINK_MESSAGE_LENGTHS[version - 1][msgId] : 0;

            //we got enough for a valid header + msgLen
            if (expectedLength != 0
                    && expectedLength == length) {
                // now just check the CRC...
                byte[] inPkt = new byte[msgLen];
                for (int i = 0; i < inPkt.length; i++) {
                    inPkt[i] = _incomingPEAK_CB.buffer[(_incomingPEAK_CB.index + i) % BUFFER_SIZE];
                }

                PeakMessage.MessageId msgIdEnum = PeakMessage.MessageId.fromVal(msgId);

                /// separate out message header and payload, and checksum
                int crcStart = 1;
                // The CRC covers bytes 1 through length + 4: LENGTH, PSEQ, MESSAGE_ID, VERSION and
                // payload, but not the SOP. For msgLen 10 that is inPkt[1..7], with the CRC stored
                // in inPkt[8] and inPkt[9].
                int crcEnd = length + 5;
                byte[] messagePlusPayload = Arrays.copyOfRange(inPkt, crcStart, crcEnd);

                /// calculate the packet's CRC value
                int crc_calc = CRC.crc_calculate(messagePlusPayload);
                // A per-message, per-version byte from PEAKLINK_MESSAGE_CRCS is folded in after
                // the data. This ties the checksum to the message table entry as well as to the
                // bytes.
                int crc_message_version = PeakMessage.PEAKLINK_MESSAGE_CRCS[version - 1][msgId];
                crc_calc = CRC.crc_accumulate((byte) (crc_message_version), crc_calc);

                /// split the calculated crc into its two bytes
                byte[] crc_calc_bytes = new byte[2];
                crc_calc_bytes[0] = (byte) ((crc_calc >> 8) & 0x00ff);
                crc_calc_bytes[1] = (byte) ((crc_calc & 0x00ff));


                // The version byte is overwritten with the clamped value only after the CRC was
                // taken from the received byte. Consumers therefore always see a version within
                // range.
                inPkt[4] = (byte) (version & 0xff);


                // Both pairs are compared as signed bytes, most significant byte first, the same
                // order the sender appends them.
                int inPktCRCMSB = (int) inPkt[msgLen - 2]; // crc stored big-endian
                int inPktCRCLSB = (int) inPkt[msgLen - 1];
                int calcCRCMSB = crc_calc_bytes[0];
                int calcCRCLSB = crc_calc_bytes[1];
                if (inPktCRCMSB == calcCRCMSB && inPktCRCLSB == calcCRCLSB) {
                    // CRC is OK
                } else {
                    /// CRC error from incoming data
                    MainViewModel.i.log(Log.WARN, TAG, "****** INCOMING PEAK CHECKSUM MISMATCH!!!! ******");
                    MainViewModel.i.log(Log.VERBOSE, TAG, String.format("%s: Expected crc [%02x%02x], but got [%02x%02x]", _connectionId, inPktCRCMSB & 0xff, inPktCRCLSB & 0xff, calcCRCMSB & 0xff, calcCRCLSB & 0xff));
                    calcError = true;
                    // On a CRC failure only the start byte is dropped, so the next scan can find
                    // an 'N' inside the rejected frame in case a real frame begins there.
                    _incomingPEAK_CB.index++;
                    _incomingPEAK_CB.length--;
                }

                //have at least a 5 byte header, then inPkt[5] is the first payload byte;
                if (!calcError) {
                    _processInPacketsLock.lock();
                    _incomingPEAKPackets.add(inPkt);
                    _processInPacketsLock.unlock();
                }


                // A good frame is consumed whole, CRC included, and the loop goes on to look for
                // another.
                if (!calcError) {
                    // update our buffer...
                    _incomingPEAK_CB.index += msgLen;
                    _incomingPEAK_CB.length -= msgLen;
                }

            } else {
                /// packet length does not match expected
                MainViewModel.i.log(Log.WARN, TAG, "****** INCOMING PEAK LENGTH MISMATCH!!!! ******");
                MainViewModel.i.log(Log.VERBOSE, TAG, String.format("connection: %s / message: %d(0x%02x) expected length: %d header length: %d",
                        _connectionId,
                        msgId, msgId, expectedLength, length));

                // For a length mismatch or an unknown message id, one byte is dropped and the
                // parser resyncs, as for a CRC failure.
                _incomingPEAK_CB.index++;
                _incomingPEAK_CB.length--;
            }

        }

        _incomingPEAKLock.unlock();


        _processInPacketsLock.lock();
        if (_incomingPEAKPackets.size() > 0) // do cheapest test first
        {
            if (_delegate != null) {
                // The delegate receives the live list, which is cleared as soon as the callback
                // returns. It must copy the list if it needs the packets later; the byte arrays
                // themselves are not reused.
                _delegate.connectionPacketsAvailable(this, _incomingPEAKPackets);
            }
            _incomingPEAKPackets.clear();
        }


        _processInPacketsLock.unlock();


    }

    void processInBuffer() {

        // Locking on this serializes with bleDataReceived and peakDataReceived, which run the same
        // parsers inside the same monitor.
        synchronized (this) {
            /// process incoming BLE messages
            processInBLEBuffer();

            /// process incoming PEAK messages into array of bytes
            processInPEAKBuffer();
        }


    }


    /**
     * Called with _processInPacketsLock held. Each packet is rechecked for the 0xbb start byte and
     * for a length byte equal to its array size. Unknown command codes are ignored.
     */
    private void blePacketsAvailable() {
        for (byte[] pkt : _incomingBLEPackets) {
            if (pkt.length < BLE_HEADER_LENGTH) continue;
            int sop = pkt[0] & 0xff;
            int length = pkt[1] & 0xff;
            int cmd = pkt[2] & 0xff;
            if (sop != BLE_SOP_BYTE || length != pkt.length) continue;
            BLECommandCode bleCommand = BLECommandCode.fromCode((byte) cmd);
            if (bleCommand == null) continue;
            switch (bleCommand) {
                case BLE_CMD_LINK:
                case BLE_CMD_LINK_STATE:
                    // LINK and LINK_STATE carry their result in the fourth byte. VALID sets the
                    // _validated flag that connectionComplete requires, and every other result
                    // tears the connection down.
                    if (pkt.length < 4) break;
                    byte value = pkt[3];
                    if (value == BLELinkResponseCode.BLE_LINK_RSP_VALID.getCode()) {
                        MainViewModel.i.log(Log.VERBOSE, TAG, String.format("%s: The BLE module says we are VALID.", _connectionId));

                        _validated = true;
                        _delegate.connectionValidated(this);

                    } else if (value == BLELinkResponseCode.BLE_LINK_RSP_ADDR_NOT_BOUND_WHILE_LINKING.getCode()) {
                        MainViewModel.i.log(Log.WARN, TAG, String.format("%s: The BLE module kicked us off and says we are not paired to it.", _connectionId));

                        disconnect();
                    } else {
                        MainViewModel.i.log(Log.WARN, TAG, String.format("%s: Unhandled BLE_CMD_LINK response: 0x%02X", _connectionId, value));

                        disconnect();
                    }
                    break;


                case BLE_CMD_LINK_ACK:
                    MainViewModel.i.log(Log.VERBOSE, TAG, String.format("%s: Received ACK request from peripheral. Sending ACK response...", _connectionId));

                    // reply to the peripheral with an ACK response
                    byte[] ack = pkt;
                    // The received ACK request is echoed back unchanged as the response. If the
                    // direct write is refused, the packet joins the BLE queue, which
                    // processOutPackets drains before any PEAK packet.
                    if (!_delegate.connectionWriteBLEData(this, ack)) {
                        MainViewModel.i.log(Log.WARN, TAG, "Failed to respond to the ACK request. Attempting to add it to the outgoing queue as a last resort.");

                        // attempt to add it to the outgoing queue
                        _processOutPacketsLock.lock();
                        _outgoingBLEPackets.add(ack);
                        _processOutPacketsLock.unlock();
                    } else {
                        MainViewModel.i.log(Log.VERBOSE, TAG, "Responded to the ACK request");
                    }
                    break;
            }
        }
        // The list is emptied after every packet has been examined, whether it was handled or
        // skipped.
        _incomingBLEPackets.clear();

    }

    /**
     * Moves at most one queued BLE packet into the outgoing BLE buffer. It is not gated on
     * _connected, so ACK replies can leave before the link is complete. It returns true whenever a
     * packet was dequeued, even one dropped for being shorter than the header.
     */
    private boolean processOutBLEPackets() {
        _processOutPacketsLock.lock();

        boolean sentSomething = _outgoingBLEPackets.size() > 0;
        if (sentSomething) {
            byte[] pkt = _outgoingBLEPackets.remove(0);

            if (pkt.length < BLE_HEADER_LENGTH) {
                MainViewModel.i.log(Log.ERROR, TAG, String.format("%s: Failed to get a value packet of the right size from the outgoing packet queue", _connectionId));
            } else {

                _outgoingBLELock.lock();
                for (byte b : pkt) {
                    // Bytes are written at index + length, just past the pending data, and length
                    // grows with each byte written.
                    _outgoingBLE_CB.buffer[(_outgoingBLE_CB.index + (_outgoingBLE_CB.length++)) % BUFFER_SIZE] = b;
                }

                _outgoingBLELock.unlock();

                MainViewModel.i.log(Log.VERBOSE, TAG, String.format("Wrote packet to out buffer (%d bytes) data: %s", pkt.length, StringUtil.bytesToString(pkt)));
                _lastPacketData = pkt;
            }

        }
        _processOutPacketsLock.unlock();
        return sentSomething;
    }


    // Returns true if any packets are sent
    private boolean processOutPEAKPackets() {
        // Returns false when not connected or while the outgoing PEAK buffer still holds bytes. So
        // at most one PEAK frame sits in that buffer, and the next moves only after
        // processOutBuffer has flushed it.
        if (!_connected) return false;

        //Wait for outgoing buffer to get empty
        _outgoingPEAKLock.lock();
        if (_outgoingPEAK_CB.length > 0) {
            _outgoingPEAKLock.unlock();
            return false;
        }
        _outgoingPEAKLock.unlock();


        double now = TimeUtil.elapsedTimeSeconds();
        _processOutPacketsLock.lock();
        // _delayTimeout is set when a frame moves. For example, a CHARGE_HISTORY_READ moved at t =
        // 10.000 s holds every later PEAK packet in the queue until t = 10.150 s.
        boolean sentSomething = _outgoingPEAKPackets.size() > 0;

        // Enforce any delay necessary for the outgoing packet
        if (sentSomething && now < _delayTimeout) {
            MainViewModel.i.log(Log.DEBUG, TAG, String.format("Delay processing %d outgoing packets for %1.3f more seconds", _outgoingPEAKPackets.size(), _delayTimeout - now));
            sentSomething = false;
        }

        if (sentSomething) {
            byte[] pkt = _outgoingPEAKPackets.remove(0);
            // A packet shorter than the 5-byte header is dropped but still reported as sent.
            if (pkt.length < 5) {
                MainViewModel.i.log(Log.ERROR, TAG, String.format("%s: Failed to get a value packet of the right size from the outgoing packet queue", _connectionId));
            } else {


                // insert sequence number into packet
                pkt[2] = (byte) (_sequence++ & 0xff);

                // The stamped byte is the low 8 bits of _sequence, so numbering wraps from 255 to
                // 0. It is stamped before the CRC is computed, so the CRC covers it.
                int sop = pkt[0] & 0xff;
                int length = pkt[1] & 0xff;
                final int pseq = pkt[2] & 0xff;
                int msgId = pkt[3] & 0xff;
                // Only the lower bound is applied here, while the incoming side also caps the
                // version at MAX_VERSION.
                int version = Math.max(1, pkt[4] & 0xff); // 1 .. MAX

                /// calculate the packet's CRC value
                int crc_calc = CRC.crc_calculate(Arrays.copyOfRange(pkt, 1, pkt.length)); // ignore start of packet (SOP)
                // The queued packet has no CRC yet, so bytes 1 through the end are exactly the
                // span the receiver checks.
                int crc_message_version = PeakMessage.PEAKLINK_MESSAGE_CRCS[version - 1][msgId];
                crc_calc = CRC.crc_accumulate((byte) (crc_message_version), crc_calc);

                /// split the calculated crc into its two bytes
                byte[] crc_calc_bytes = new byte[2];
                crc_calc_bytes[0] = (byte) ((crc_calc >> 8) & 0x00ff);
                crc_calc_bytes[1] = (byte) ((crc_calc & 0x00ff));


                // sanity check
                if (length != PeakMessage.PEAKLINK_MESSAGE_LENGTHS[version - 1][msgId]) {
                    // A packet whose length byte disagrees with the table is logged and discarded
                    // without changing _delayTimeout.
                    MainViewModel.i.log(Log.ERROR, TAG, String.format("%s: ***** OUTGOING PEAK LENGTH MISMATCH!!!! ****** expected %d bytes but got %d bytes", _connectionId, PeakMessage.PEAKLINK_MESSAGE_LENGTHS[version - 1][msgId], length));
                } else {

                    //special handling for messages with a need to delay:
                    // By default, 25ms pause before processing the next packet
                    if (msgId == PeakMessage.MessageId.CHARGE_HISTORY_READ.getVal()) {
                        _delayTimeout = now + 0.150; // 150ms pause
                    } else if (msgId == PeakMessage.MessageId.BATTERY_CONFIG_READ.getVal()) {
                        _delayTimeout = now + 0.150;
                    } else if (msgId == PeakMessage.MessageId.BATTERY_CONFIG_SET.getVal()) {
                        _delayTimeout = now + 0.150;
                    } else if (msgId == PeakMessage.MessageId.CHARGE_PORT_INFO_READ.getVal()) {
                        _delayTimeout = now + 0.050;
                    } else {
                        _delayTimeout = now + 0.025;
                    } // all other messages pause 25ms


                    PeakMessage.MessageId msgIdEnum = PeakMessage.MessageId.fromVal(msgId);
                    if (msgIdEnum != null)
                        MainViewModel.i.log(Log.VERBOSE, TAG, String.format("%s: Sending %s message: sop = 0x%02x / length = %d / pseq = %d / msgid = %d / buffer = %s %s", _connectionId, msgIdEnum.name(), sop, length, pseq, msgId, StringUtil.bytesToString(pkt), StringUtil.bytesToString(crc_calc_bytes)));


                    // The CRC follows the packet bytes, high byte first, the order the incoming
                    // parser reads it.
                    _outgoingPEAKLock.lock();
                    // send all the packet bytes
                    for (byte b : pkt) {
                        _outgoingPEAK_CB.buffer[(_outgoingPEAK_CB.index + (_outgoingPEAK_CB.length++)) % BUFFER_SIZE] = b;
                    }

                    // send the calculated CRC bytes
                    for (int i = 0; i < 2; i++) {
                        byte b = crc_calc_bytes[i];
                        _outgoingPEAK_CB.buffer[(_outgoingPEAK_CB.index + (_outgoingPEAK_CB.length++)) % BUFFER_SIZE] = b; // send the CRC
                    }

                    _outgoingPEAKLock.unlock();
                }


                _lastPacketData = pkt;
            }

        }
        _processOutPacketsLock.unlock();
        return sentSomething;
    }

    /// NB: written as separate "double if" for readability, could be combined...
    void processOutPackets() {
        // Only send one transport type per call. Send BLE, then PEAK...
        boolean sentSomething = processOutBLEPackets();
        // Each call moves at most one packet. A dequeued BLE packet ends the call, so PEAK packets
        // move only while the BLE queue is empty.
        if (sentSomething)
            return;

        if (_connected) {
            sentSomething = processOutPEAKPackets();
            if (sentSomething)
                return;
        }
    }

    /**
     * Sends at most kMaxBLEPacketLength bytes per call. For example, 45 pending bytes leave as 20,
     * 20 and 5 over three calls spaced at least 10 ms apart.
     */
    private int processBLEOutBuffer() {
        _outgoingBLELock.lock();
        if (_outgoingBLE_CB.length == 0) {
            _outgoingBLELock.unlock();
            return 0;
        }

        double now = TimeUtil.elapsedTimeSeconds();
        // sLastSendTime is static, so the 10 ms spacing is shared by every TransportConnection
        // instance and by both channels.
        if (now - sLastSendTime < kSendBufferDelayTime) {
            _outgoingBLELock.unlock();
            return 0;
        }

        final int bytesToSend = Math.min(kMaxBLEPacketLength, _outgoingBLE_CB.length);
        byte[] buffToSend = new byte[bytesToSend];

        // Works on local copies of index and length and commits them only after the delegate
        // accepts the write. A refused write leaves the bytes queued for the next call.
        int index = _outgoingBLE_CB.index;
        int length = _outgoingBLE_CB.length;
        for (int i = 0; i < bytesToSend; i++) {
            buffToSend[i] = _outgoingBLE_CB.buffer[(index % BUFFER_SIZE)];
            length--;
            index++;
        }

        if (_delegate.connectionWriteBLEData(this, buffToSend)) {
            MainViewModel.i.log(Log.VERBOSE, TAG, String.format("%s: Wrote buffer of %d bytes: %s", _connectionId, bytesToSend, StringUtil.bytesToString(buffToSend)));

            _outgoingBLE_CB.index = index;
            _outgoingBLE_CB.length = length;
            sLastSendTime = now;
        } else {
            //try again later!
            _outgoingBLELock.unlock();
            return 0;
        }

        _outgoingBLELock.unlock();
        return bytesToSend;
    }

    private int processPEAKOutBuffer() {
        // Uses the same chunking, spacing and commit-on-success as processBLEOutBuffer, but only
        // while connected.
        if (!_connected) return 0;

        _outgoingPEAKLock.lock();
        if (_outgoingPEAK_CB.length == 0) {
            _outgoingPEAKLock.unlock();
            return 0;
        }

        double now = TimeUtil.elapsedTimeSeconds();
        if (now - sLastSendTime < kSendBufferDelayTime) {
            _outgoingPEAKLock.unlock();
            return 0;
        }

        final int bytesToSend = Math.min(kMaxBLEPacketLength, _outgoingPEAK_CB.length);
        byte[] buffToSend = new byte[bytesToSend];

        int index = _outgoingPEAK_CB.index;
        int length = _outgoingPEAK_CB.length;
        for (int i = 0; i < bytesToSend; i++) {
            buffToSend[i] = _outgoingPEAK_CB.buffer[(index % BUFFER_SIZE)];
            length--;
            index++;
        }
        if (_delegate.connectionWritePEAKData(this, buffToSend)) {
            MainViewModel.i.log(Log.VERBOSE, TAG, String.format("Wrote buffer of %d bytes: %s", bytesToSend, StringUtil.bytesToString(buffToSend)));

            _outgoingPEAK_CB.index = index;
            _outgoingPEAK_CB.length = length;
            sLastSendTime = now;
        } else {
            //try again later!
            _outgoingPEAKLock.unlock();
            return 0;
        }

        _outgoingPEAKLock.unlock();
        return bytesToSend;
    }

    int processOutBuffer() {
        int totalBytesSent = 0;

        // BLE bytes take priority. The PEAK buffer is tried only when the BLE step sent nothing
        // (empty, too soon or refused), so at most one chunk leaves per call.
        int bytesSent = processBLEOutBuffer();
        totalBytesSent += bytesSent;
        if (bytesSent == 0) {

            bytesSent = processPEAKOutBuffer();
            totalBytesSent += bytesSent;
        }
        return totalBytesSent;
    }

    public void waitForResponsesBeforeSendingNewPackets(boolean wait) {
    }

    boolean sendMessage(com.garmevel.peaklink.PeakMessage m) {

        // Builds the frame without its CRC and queues it. A true result means the frame was
        // queued, not that any byte reached the device.
        if (m == null) {
            MainViewModel.i.log(Log.ERROR, TAG, String.format(Locale.getDefault(), "Attempting to send a null message to %s!", _connectionId));
            return false;
        }
        m.pack();

        // NOTE: this length includes the SOP BYTE, LEN, PSEQ, MSG ID and VERSION bytes plus the payload -- the packet without its CRC.
        final int outgoingMsgLength = m.msgPayload.getLength() + 5;
        ByteBufferArray outPkt = new ByteBufferArray(outgoingMsgLength);

        outPkt.append((byte) 'N');  // start of packet
        // LENGTH records only the payload size, matching how processInPEAKBuffer computes msgLen
        // from it.
        outPkt.append(m.msgPayload.getLength());
        outPkt.append((byte) (0));  // sequence number is filled in when the packet is sent
        outPkt.append(m.msgId.getVal());
        outPkt.append(m.version);
        if (m.msgPayload.getLength() > 0) {
            outPkt.append(m.msgPayload.getData(), 0, m.msgPayload.getLength());
        }

        byte[] sendBuff = outPkt.toByteArray();
        int bytesSent = sendPacketData(sendBuff);
        return bytesSent > 0;
    }

    private int sendPacketData(byte[] data) {
        // Only frames starting with 'N' go onto the PEAK queue. A packet with any other first byte
        // is not queued, though its length is still returned.
        if (data == null || data.length < 5) {
            MainViewModel.i.log(Log.ERROR, TAG, String.format(Locale.getDefault(), "Attempting to send empty packet data to %s!", _connectionId));
            return 0;
        }

        int packetType = data[0] & 0xff;


        _processOutPacketsLock.lock();
        if (packetType == 'N') {
            _outgoingPEAKPackets.add(data);
        }
        _processOutPacketsLock.unlock();

        return data.length;
    }

    /**
     * Appends at index + length modulo BUFFER_SIZE, so data wraps around the 65536-byte buffer,
     * then tries to parse one BLE packet.
     */
    void bleDataReceived(byte[] data) {
        synchronized (this) {
            lastReceivedTime = TimeUtil.elapsedTimeSeconds();
            _incomingBLELock.lock();
            for (int i = 0; i < data.length; i++) {
                _incomingBLE_CB.buffer[(_incomingBLE_CB.index + _incomingBLE_CB.length + i) % BUFFER_SIZE] = data[i];
            }
            _incomingBLE_CB.length += data.length;
            _incomingBLELock.unlock();
            processInBLEBuffer();
        }
    }

    /**
     * Appends the same way as bleDataReceived, then parses every complete PEAK frame now present.
     */
    void peakDataReceived(byte[] data) {
        synchronized (this) {
            lastReceivedTime = TimeUtil.elapsedTimeSeconds();
            _incomingPEAKLock.lock();
            for (int i = 0; i < data.length; i++) {
                _incomingPEAK_CB.buffer[(_incomingPEAK_CB.index + _incomingPEAK_CB.length + i) % BUFFER_SIZE] = data[i];
            }
            _incomingPEAK_CB.length += data.length;
            _incomingPEAKLock.unlock();
            processInPEAKBuffer();
        }
    }

    /**
     * connectionValidated fires on a VALID link reply, and connectionChanged fires on disconnect
     * and on connectionComplete. A false return from either write callback makes the caller keep
     * or requeue the data for a later attempt.
     */
    interface TransportConnectionDelegate {
        void connectionValidated(TransportConnection conn);

        void connectionChanged(TransportConnection conn, boolean isConnected);

        void connectionPacketsAvailable(TransportConnection conn, ArrayList<byte[]> packets); // for PEAK transports

        boolean connectionWriteBLEData(TransportConnection conn, byte[] data);

        boolean connectionWritePEAKData(TransportConnection conn, byte[] data);
    }


    private void responsePacketNotReceivedFor(byte[] packet) {


    }

    /////////////////////////////////////////////////
    ////////////////// PRIVATE //////////////////////
    /////////////////////////////////////////////////

    private class CircularBuffer {
        /**
         * index is the absolute read position, reduced modulo BUFFER_SIZE on every access, and
         * length is the count of unread bytes from there. Writers place new bytes at index +
         * length.
         */
        byte buffer[];
        int index;
        int length;

        CircularBuffer() {
            buffer = new byte[BUFFER_SIZE];
        }

    }


    private String _connectionId;
    private TransportConnectionDelegate _delegate;

    /**
     * fromCode compares byte values and returns null for any other code, which blePacketsAvailable
     * skips.
     */
    private enum BLECommandCode {
        BLE_CMD_LINK(0x10),
        BLE_CMD_LINK_STATE(0x11),
        BLE_CMD_LINK_ACK(0x13);

        private final int code;

        BLECommandCode(int code) {
            this.code = code;
        }

        public static BLECommandCode fromCode(byte c) {
            for (BLECommandCode commandCode : BLECommandCode.values()) {
                if (commandCode.getCode() == c)
                    return commandCode;
            }
            return null;
        }

        public byte getCode() {
            return (byte) this.code;
        }
    }

    /**
     * Codes are compared as bytes, so getCode turns 0xFF into -1, which still equals a received
     * 0xFF byte.
     */
    private enum BLELinkResponseCode {
        BLE_LINK_RSP_VALID(0x00),
        BLE_LINK_RSP_ADDR_NOT_VALID_WHILE_BINDING(0x01),
        BLE_LINK_RSP_ADDR_NOT_BOUND_WHILE_LINKING(0x02),
        BLE_LINK_RSP_LINK_TIMEOUT_NO_ACTIVITY(0x03),
        BLE_LINK_RSP_LINK_TERMINATED_NO_ERR(0x04),
        BLE_LINK_RSP_OTHER_ERROR(0xFF);

        private final int code;

        BLELinkResponseCode(int code) {
            this.code = code;
        }

        public byte getCode() {
            return (byte) this.code;
        }
    }

    /**
     * _validated is set only by a VALID link reply, and _connected only by connectionComplete once
     * validated. connect and disconnect clear both.
     */
    private boolean _connected = false;
    private boolean _validated = false;

    /**
     * There is one ring buffer per direction and channel, each guarded by its own ReentrantLock
     * below.
     */
    private CircularBuffer _incomingBLE_CB = new CircularBuffer();
    private CircularBuffer _outgoingBLE_CB = new CircularBuffer();

    private CircularBuffer _incomingPEAK_CB = new CircularBuffer();
    private CircularBuffer _outgoingPEAK_CB = new CircularBuffer();

    /**
     * The incoming lists are guarded by _processInPacketsLock and the outgoing queues by
     * _processOutPacketsLock.
     */
    private ArrayList<byte[]> _incomingBLEPackets = new ArrayList<>();
    private ArrayList<byte[]> _incomingPEAKPackets = new ArrayList<>();

    private ArrayList<byte[]> _outgoingBLEPackets = new ArrayList<>();
    private ArrayList<byte[]> _outgoingPEAKPackets = new ArrayList<>();

    /**
     * Counts up once per PEAK frame moved, and only its low byte goes on the wire.
     */
    private int _sequence = 0;

    private byte[] _lastPacketData = null;
    private final ReentrantLock _processOutPacketsLock = new ReentrantLock();

    private final ReentrantLock _processInPacketsLock = new ReentrantLock();


    private final ReentrantLock _incomingBLELock = new ReentrantLock();
    private final ReentrantLock _incomingPEAKLock = new ReentrantLock();
    private final ReentrantLock _outgoingBLELock = new ReentrantLock();
    private final ReentrantLock _outgoingPEAKLock = new ReentrantLock();

    /**
     * Earliest elapsed time, in seconds, at which the next PEAK packet may move into the outgoing
     * buffer. It starts at 0, so the first packet is not held.
     */
    private double _delayTimeout;

    private double lastReceivedTime;



    private static final int BLE_HEADER_LENGTH = 3;
    private static final int BLE_SOP_BYTE = 0xbb;
    /**
     * The largest chunk handed to a write callback in one call.
     */
    private static final int kMaxBLEPacketLength = 20;
    private static double sLastSendTime = 0;
    private static final double kSendBufferDelayTime = 0.010; // 10ms
    /**
     * The capacity of each circular buffer. Positions are reduced modulo this value on every
     * access.
     */
    private static final int BUFFER_SIZE = 65536;

    boolean waitingForWriteConfirm;


    private static final int STATUS_UPDATE = 1;
    private static final int NO_RESPONSE = 2;
}
