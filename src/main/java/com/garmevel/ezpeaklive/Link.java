/*
 * Keeps the list of Charger objects, one per transport connection ID, and acts as the Transport's
 * delegate. Connection events create or look up a charger, update it and post availability
 * notifications through MainViewModel; incoming packets are routed to the matching charger by ID.
 * Outgoing messages go through the shared transport. A block mode lets one charger stay connected
 * while all others are disconnected and refused until the block is lifted.
 */
package com.garmevel.ezpeaklive;

import android.util.Log;

import com.garmevel.ezpeaklive.transport.Transport;
import com.garmevel.ezpeaklive.util.TimeUtil;
import com.garmevel.peaklink.PeakMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Manages all chargers.
 */
public class Link implements Transport.TransportDelegate {

  /** Tag for logging. */
  final String TAG = getClass().getSimpleName();

  /**
   * Callback that receives a PeakMessage together with the Charger it concerns.
   */
  public interface MessageHandler {
    void handleMessage(PeakMessage message, Charger charger);
  }

  /**
   * Created in the constructor with this Link as delegate and set to null by close(), so methods
   * that use it must not be called after close().
   */
  public Transport transport = null;

  /**
   * Kept in insertion order; IDs are unique ignoring case because newChargerForConnectionId checks
   * for an existing match before adding.
   */
  private final ArrayList<Charger> _chargers = new ArrayList<Charger>();
  /**
   * While non-null, only this charger may connect; cleared by unblockChargers or when this charger
   * disconnects.
   */
  Charger _allowedCharger = null;
  double _startTime;


  public Link() {
    transport = new Transport(this);
    _startTime = TimeUtil.elapsedTimeSeconds();
  }

  /**
   * Close Link, cleaning up charger and transport connections.
   */
  public void close() {
    MainViewModel.i.log(Log.DEBUG, TAG, "Closing Link...");
    if (_chargers != null) {
      for (Charger charger : _chargers) {
        charger.disengage();
      }
    }
    // Stop runs before close, and nulling the field makes a second close() skip this block.
    if (transport != null) {
      transport.stop();
      transport.close();
      transport = null;
    }
  }

  /**
   * Disconnect all chargers.
   */
  public void disconnect() {
    // Drops every connection, then lifts any block so new connections are accepted again.
    transport.disconnectAll();
    unblockChargers();
  }

  /**
   * Block all connections except the one specified.
   */
  public void blockAllButCharger(Charger blockExceptThis) {
    // Set before the disconnects below, so any other charger trying to reconnect is rejected in
    // transportConnectionChanged.
    _allowedCharger = blockExceptThis;
    transport.allowConnections(false);

    if (MainViewModel.i != null) {
      HashMap<String, Object> userInfo = new HashMap<>();
      userInfo.put("charger", blockExceptThis);
      userInfo.put("pause", true);
      MainViewModel.i.notificationCenter.postNotificationName("NotifyForceFocusOnCharger", userInfo);
      MainViewModel.i.notificationCenter.postNotificationName("NotifyHomeViewPauseScrolling", userInfo);
    }

    for (Charger charger : _chargers) {
      // Compared by reference, so only the exact allowed instance keeps its connection.
      if (charger != blockExceptThis) {
        transport.disconnectConnectionId(charger.connectionId());
      }
    }
  }

  /**
   * Unblock all chargers.
   */
  public void unblockChargers() {
    if (MainViewModel.i != null) {
      HashMap<String, Object> userInfo = new HashMap<>();
      userInfo.put("pause", false);
      MainViewModel.i.notificationCenter.postNotificationName("NotifyHomeViewPauseScrolling", userInfo);
    }

    _allowedCharger = null;
    transport.allowConnections(true);
  }

  /**
   * Get array of all connected chargers.
   */
  public Charger[] connectedChargers() {
    ArrayList<Charger> chargers = new ArrayList<Charger>();
    for (Charger charger : _chargers) {
      if (charger.bleConnected()) {
        chargers.add(charger);
      }
    }
    // Returns a new array, so callers cannot change the internal list.
    return chargers.toArray(new Charger[chargers.size()]);
  }

  /**
   * Delete charger.
   */
  public boolean deleteCharger(Charger charger) {
    // Returns false without side effects when the charger is not in the list; otherwise it is
    // removed, disengaged and its connection dropped.
    if (_chargers.contains(charger)) {
      _chargers.remove(charger);
      charger.disengage();
      transport.disconnectConnectionId(charger.connectionId());
      return true;
    }
    return false;
  }

  /**
   * Create a virtual charger.
   */
  public Charger createVirtualCharger(String connectionId) {
    // Returns null if a charger with this ID, ignoring case, already exists.
    return newChargerForConnectionId(connectionId);
  }

  /**
   * Create/add new charger for unique connection ID.
   */
  private Charger newChargerForConnectionId(String connectionId) {
    if (existingChargerForConnectionId(connectionId) == null) {
      Charger charger = new Charger(connectionId);
      charger.engage();
      _chargers.add(charger);
      return charger;
    }
    return null;
  }

  /**
   * Get existing charger for unique connection ID.
   */
  public Charger existingChargerForConnectionId(String connectionId) {
    for (Charger charger : _chargers) {
      // Case-insensitive, so "AA:BB" matches "aa:bb".
      if (charger.connectionId().equalsIgnoreCase(connectionId)) {
        return charger;
      }
    }
    return null;
  }

  /**
   * Get all chargers.
   */
  public Charger[] getChargers() {
    return _chargers.toArray(new Charger[_chargers.size()]);
  }

  /**
   * Send message to all chargers.
   */
  public boolean sendMessageToAll(PeakMessage message) {
    // True only if every connected charger accepted the message: 3 connected and 2 sent gives
    // false; with none connected, 0 equals 0 and the result is true.
    int connectedChargers = 0;
    int messagesSent = 0;
    for (Charger charger : _chargers) {
      if (charger.bleConnected()) {
        connectedChargers++;
        messagesSent += (sendMessage(message, charger)?1:0);
      }
    }
    return messagesSent == connectedChargers;
  }

  /**
   * Send message to charger.
   */
  public boolean sendMessage(PeakMessage message, Charger charger) {
    return transport.sendMessage(message, charger.connectionId());
  }

  @Override
  public void transportConnectionChanged(Transport transport, String connectionId, boolean connected) {
    Charger charger = existingChargerForConnectionId(connectionId);

    if (connected) {
      // An unknown ID has a null charger, which also differs from the allowed one, so it is
      // disconnected and no charger is created.
      if (_allowedCharger != null && _allowedCharger != charger) {
        transport.disconnectConnectionId(connectionId);
        return;
      }

      if (charger == null) {
        charger = newChargerForConnectionId(connectionId);
      }
    }
    else {
      // If no block is set and the ID is unknown, both sides are null, so this branch also runs.
      if (_allowedCharger == charger) {
        if (MainViewModel.i != null) {
          HashMap<String, Object> userInfo = new HashMap<>();
          userInfo.put("pause", false);
          MainViewModel.i.notificationCenter.postNotificationName("NotifyHomeViewPauseScrolling", userInfo);
        }

        _allowedCharger = null;
        // Uses the field explicitly because the parameter named transport shadows it.
        this.transport.allowConnections(true);
      }
    }

    // Skipped when no charger exists, so nothing is posted for unknown disconnects.
    if (charger != null) {
      charger.connectionChanged(connected);
      if (MainViewModel.i != null) {
        HashMap<String, Object> userInfo = new HashMap<>();
        userInfo.put("charger", charger);
        MainViewModel.i.notificationCenter.postNotificationName("NotifyChargerAvailabilityChanged", userInfo);
      }
    }
  }

  @Override
  public void transportConnectionPacketsAvailable(Transport transport, String connectionId, ArrayList<byte[]> packets) {
    // Empty batches are ignored, and packets for unknown IDs are dropped.
    if (packets.size() != 0) {
      Charger charger = existingChargerForConnectionId(connectionId);
      if (charger != null) {
        charger.packetsAvailable(packets);
      }
    }
  }

  @Override
  public void transportConnectionErrorSendingPacket(Transport transport, String connectionId, byte[] data) {
    // Only logs; the packet is not resent here.
    MainViewModel.i.log(Log.ERROR, TAG, String.format(Locale.getDefault(), "Error send packet on connection %s", connectionId));
  }

}
