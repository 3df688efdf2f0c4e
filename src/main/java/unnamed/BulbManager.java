/*
 * Keeps local bulb records in step with scanned Bluetooth device states and with the remote home
 * service. Maps of device states keyed by serial number feed addNewBulbs, findUnknownDevices and
 * refreshBulbStatus. These build Bulb objects through createBulb, persist them through
 * DatabaseManager, and send name or link changes through ApiRequests.homeRequests. The bulbs field
 * is a scratch list that only addNewBulbs clears and refills before a batch link request. Status
 * changes reach AppBus subscribers as a BulbHolder posted on the main looper.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.VolleyError;
import com.evlaria.bolt.enums.external.BoltDeviceState;
import com.evlaria.home.models.BoltStatus;
import com.evlaria.home.models.Bulb;
import com.evlaria.home.models.Room;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BulbManager {
  /**
   * Created lazily by the synchronized getInstance, so concurrent first calls share one instance.
   */
  private static BulbManager instance;
  /**
   * Bound to the main looper and used only by postBulbUpdate.
   */
  private Handler handler;
  /**
   * Cleared and refilled on each addNewBulbs call that receives online bulbs.
   */
  private List<Bulb> bulbs;
  /**
   * Used by refreshBulbStatus for name pushes; both outcomes are only logged.
   */
  Callback<BulbRequest> updateNameListener = new Callback<BulbRequest>() {

    @Override
    public void onResponse(BulbRequest response) {
      handleUpdateNameResponse(response);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
      Log.d("BulbManager",
          String.format("Check status from remote fail, reason:%s", AndroidUtils.getFriendlyErrorMessage(error)));
    }

    public void handleUpdateNameResponse(BulbRequest response) {
      Log.d("BulbManager", "Update bulb name success!");
    }
  };

  /**
   * Passed by moveBulbToRoom; both success and failure are only logged.
   */
  private Callback<RoomRequest> moveBulbListener = new Callback<RoomRequest>() {

    @Override
    public void onResponse(RoomRequest response) {
      handleMoveResponse(response);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
      Log.d("BulbManager",
          String.format("move bulb remote fail, reason:%s", AndroidUtils.getFriendlyErrorMessage(error)));
    }

    public void handleMoveResponse(RoomRequest response) {
      Log.d("BulbManager", "move bulb remote succeed");
    }
  };

  private DatabaseManager database;

  private BulbManager() {
    handler = new Handler(Looper.getMainLooper());
    bulbs = new ArrayList<Bulb>();
    database = DatabaseManager.getInstance();
  }

  public static synchronized BulbManager getInstance() {
    if (instance == null) {
      instance = new BulbManager();
    }
    return instance;
  }

  /**
   * Matches each incoming bulb to a stored one by serial number. A stored match gets the new name,
   * and gets the room only when the room id resolves, so a blank or unknown room id keeps the old
   * room. Without a match, the incoming object itself is saved with the resolved room.
   */
  public void saveBulbs(List<Bulb> bulbList) {
    if (CollectionUtils.isNotEmpty(bulbList)) {
      for (Bulb b : bulbList) {
        Bulb theBulb = database.getBulbBySerialNumber(b.getSerialNumber());
        Room room = null;
        if (StringUtils.isNotBlank(b.getRoomId())) {
          room = database.getRoomByServerId(b.getRoomId());
        }

        if (theBulb != null) {
          theBulb.setName(b.getName());
          if (room != null) {
            theBulb.setRoom(room);
          }
          database.save(theBulb);
        } else {
          if (room != null) {
            b.setRoom(room);
          }
          database.save(b);
        }
      }
    }
  }

  public void updateBulbRemote(Bulb theBulb, Callback<BulbRequest> listener) {
    // A bulb without a server id is skipped silently, because the server cannot identify it.
    if (StringUtils.isNotBlank(theBulb.getServerId())) {
      Map<String, Object> changedValues = new HashMap<String, Object>();
      changedValues.put("id", theBulb.getServerId());
      changedValues.put("name", theBulb.getName());
      // Firmware is sent only when the version is non-empty, so an unknown version never
      // overwrites the server's value.
      if (StringUtils.isNotEmpty(theBulb.getFwVersion())) {
        changedValues.put("firmware", theBulb.getFwVersion());
      }
      ApiRequests.homeRequests.updateBulb(changedValues, listener);
    }
  }

  public Bulb createBulb(BoltDeviceState2 deviceState, int status) {
    // The object is built in memory and marked new, but nothing is saved here; a missing name
    // becomes "Bulb".
    Bulb bulb = new Bulb();
    bulb.setName(StringUtils.isNotEmpty(deviceState.getName()) ? deviceState.getName() : "Bulb");
    bulb.setSerialNumber(deviceState.getSerialNumber());
    bulb.setMacAddress(deviceState.getAddress());
    bulb.setFwVersion(deviceState.getImageBFirmwareVersion());
    bulb.setStatus(status);
    bulb.setNew(true);
    return bulb;
  }

  public Bulb createBulb(BoltDeviceState2 deviceState) {
    Bulb bulb = new Bulb();
    bulb.setName(StringUtils.isNotEmpty(deviceState.getName()) ? deviceState.getName() : "Bulb");
    bulb.setFwVersion(deviceState.getImageBFirmwareVersion());
    bulb.setMacAddress(deviceState.getAddress());
    bulb.setSerialNumber(deviceState.getSerialNumber());
    // Unlike the other overload, status is fixed at 6 and does not depend on brightness.
    bulb.setStatus(6);
    bulb.setNew(true);
    return bulb;
  }

  /**
   * Assign server assigned id for each bulb. They should follow a strict order.
   */
  public void assignServerIds(List<Bulb> localBulbs, List<String> bids) {
    // Precondition: localBulbs holds at least bids.size() entries, and bulb i receives id i, so
    // both lists must keep the order of the request. Local bulbs beyond the id count are left
    // unchanged.
    for (int i = 0; i < bids.size(); i++) {
      String bid = bids.get(i);
      Bulb localBulb = localBulbs.get(i);
      localBulb.setServerId(bid);
      database.save(localBulb);
    }
  }

  /**
   * The one who picks the new devices.
   */
  public List<Bulb> addNewBulbs(Map<String, BoltDeviceState2> deviceStates, List<Bulb> onlineBulbs) {
    List<Bulb> newBulbs = new ArrayList<Bulb>();
    // Without online bulbs, every device state is a candidate. Brightness 0 gives status 3 and any
    // other value gives 2, while OAD devices take the status-6 overload.
    if (CollectionUtils.isEmpty(onlineBulbs)) {
      for (String serialNumber : deviceStates.keySet()) {
        BoltDeviceState2 deviceState = deviceStates.get(serialNumber);
        Bulb theBulb;
        if (deviceState.getDevice().getState() != BoltDeviceState.OAD) {
          theBulb = createBulb(deviceState, deviceState.getBrightness() == 0 ? 3 : 2);
        }else{
          theBulb = createBulb(deviceState);
        }

        // OAD devices and serial numbers already stored are never saved or returned, so a repeated
        // scan adds nothing twice.
        if (deviceState.getDevice().getState() != BoltDeviceState.OAD
            && database.getBulbBySerialNumber(theBulb.getSerialNumber()) == null) {
          newBulbs.add(theBulb);
          database.save(theBulb);
        }
      }
    } else {
      // With online bulbs, only those that have a matching device state are considered; any other
      // device in deviceStates is ignored in this branch.
      bulbs.clear();
      for (Bulb b : onlineBulbs) {
        BoltDeviceState2 deviceState = deviceStates.get(b.getSerialNumber());
        Bulb theDeviceBulb;
        if (deviceState != null) {
          if (deviceState.getDevice().getState() != BoltDeviceState.OAD) {
            theDeviceBulb = createBulb(deviceState, deviceState.getBrightness() == 0 ? 3 : 2);
          }else{
            theDeviceBulb = createBulb(deviceState);
          }

          if (deviceState.getDevice().getState() != BoltDeviceState.OAD
              && database.getBulbBySerialNumber(theDeviceBulb.getSerialNumber()) == null) {
            newBulbs.add(theDeviceBulb);
            database.save(theDeviceBulb);
          }

          // Bulbs with belong status 1 are queued for linking even when they are OAD or already
          // stored. The freshly built object is queued, not the stored record.
          if (b.getBelongStatus() == 1) {
            bulbs.add(theDeviceBulb);
          }
        }
      }

      // Let's update the server.
      if (bulbs.size() > 0) {
        final List<Bulb> sentBulbs = new ArrayList<Bulb>(bulbs);
        // The server's idList is matched to sentBulbs by index in assignServerIds.
        ApiRequests.homeRequests.batchLinkBulbs(sentBulbs, new Callback<BulbRequest>() {

          @Override
          public void onResponse(BulbRequest response) {
            // Ids pair with the bulbs this request sent, not the shared list a later call refills.
            assignServerIds(sentBulbs, response.idList);
          }

          @Override
          public void onErrorResponse(VolleyError error) {
            Log.d("BulbManager",
                String.format("Link bulb to remote fail, reason:%s", AndroidUtils.getFriendlyErrorMessage(error)));
          }
        });
      }
    }
    // Contains only bulbs that were saved in this call. An empty result does not mean that no link
    // request went out.
    return newBulbs;
  }

  /**
   * Construct bulbs object from device infos. Bulbs found by mac address are marked with status 6;
   * new bulbs are only persisted when they have a serial number.
   */
  public List<Bulb> createBulbsFromDevices(List<BoltDeviceState2> deviceStateList) {
    List<Bulb> newBulbs = new ArrayList<Bulb>();
    // Every device yields exactly one entry, in input order, whether it was found by MAC address
    // or newly built. The status 6 set on a found bulb is not written back to the database here.
    for (BoltDeviceState2 deviceState : deviceStateList) {
      String mac = deviceState.getAddress();
      Bulb bulb = database.getBulbByMacAddress(mac);
      if (bulb != null) {
        bulb.setStatus(6);
      } else {
        bulb = createBulb(deviceState);
        if (StringUtils.isNotBlank(bulb.getSerialNumber())) {
          database.save(bulb);
        }
      }
      newBulbs.add(bulb);
    }

    return newBulbs;
  }

  /**
   * Returns the device infos whose serial number has no matching local bulb.
   */
  public Map<String, BoltDeviceState2> findUnknownDevices(Map<String, BoltDeviceState2> deviceStates,
      Map<String, Bulb> localBulbSet) {
    Map<String, BoltDeviceState2> unknownDevices = new HashMap<String, BoltDeviceState2>();
    for (BoltDeviceState2 deviceState : deviceStates.values()) {
      String serialNumber = deviceState.getSerialNumber();
      // Devices with a blank serial number are never reported. The result is keyed by the device's
      // own serial number, not by the input map's key.
      if (StringUtils.isNotBlank(serialNumber) && localBulbSet.get(serialNumber) == null) {
        unknownDevices.put(serialNumber, deviceState);
      }
    }
    return unknownDevices;
  }

  public List<BoltDeviceState2> filterOadDevices(BoltDeviceState2[] deviceStates) {
    List<BoltDeviceState2> oadDeviceStateList = new ArrayList<BoltDeviceState2>();
    // Keeps the input order; a device that is not in OAD state is dropped.
    for (BoltDeviceState2 deviceState : deviceStates) {
      if (deviceState.getDevice().getState() == BoltDeviceState.OAD) {
        oadDeviceStateList.add(deviceState);
      }
    }
    return oadDeviceStateList;
  }

  /**
   * Adds to the caller's map without clearing it. If two stored bulbs share a serial number, the
   * later one overwrites the earlier.
   */
  public void loadAllBulbs(Map<String, Bulb> collection) {
    List<Bulb> localBulbs = database.getBulbs();
    for (Bulb bulb : localBulbs) {
      collection.put(bulb.getSerialNumber(), bulb);
    }
  }

  /**
   * Refresh bulb status by device states.
   */
  public void refreshBulbStatus(Map<String, BoltDeviceState2> deviceStates,
      Map<String, Bulb> localBulbSet) {

    // This local shadows the bulbs field. Each bulb is matched to a device state by its serial
    // number, and a blank serial number counts as unmatched.
    Collection<Bulb> bulbs = localBulbSet.values();
    for (Bulb bulb : bulbs) {
      BoltDeviceState2 deviceState = null;
      if (StringUtils.isNotBlank(bulb.getSerialNumber())) {
        deviceState = deviceStates.get(bulb.getSerialNumber());
      }

      if (deviceState != null) {
        String name = deviceState.getName();
        // A remote name update is sent only for a non-blank name that differs from the stored one.
        if (StringUtils.isNotBlank(name) && !name.equals(bulb.getName())) {
          bulb.setName(name);
          updateBulbRemote(bulb, updateNameListener);
        }
        Log.d(
            "BulbManager",
            String.format("refresh bulb %s status into db, the brightness got from ble is %d",
                deviceState.getSerialNumber(), deviceState.getBrightness()));
        // Brightness 40 gives status 2 and brightness 0 gives status 3.
        bulb.setStatus(deviceState.getBrightness() > 0 ? 2 : 3);
        // A blank reported firmware keeps the stored version, while the MAC address below is
        // always overwritten by the scanned value.
        if (StringUtils.isNotBlank(deviceState.getImageBFirmwareVersion())) {
          bulb.setFwVersion(deviceState.getImageBFirmwareVersion());
        }
        bulb.setMacAddress(deviceState.getAddress());

        bulb.saveIfPersisted();
        // A matched bulb is published on every refresh, even when no field changed.
        postBulbUpdate(bulb);
      } else if (bulb.getStatus() != 0) {
        bulb.setStatus(0);
        bulb.saveIfPersisted();
        postBulbUpdate(bulb);
      }
    }
  }

  public void moveBulbToRoom(final Room newRoom, Bulb theBulb) {
    // A null room sends an empty room id, and the bulb's serial number is used as its id in the
    // request.
    String roomId = (newRoom != null ? newRoom.getServerId() : "");
    String bid = theBulb.getSerialNumber();
    ApiRequests.homeRequests.moveBulbToRoom(bid, roomId, moveBulbListener);
  }

  protected void postBulbUpdate(final Bulb bulb) {
    // The holder is built on the calling thread, and only the bus post is deferred to the main
    // looper.
    final BulbHolder holder = new BulbHolder(bulb);
    handler.post(new Runnable() {
      @Override
      public void run() {
        AppBus.INSTANCE.post(holder);
      }
    });
  }

  public void saveBulb(Bulb bulb) {
    database.save(bulb);
  }

  public List<Bulb> excludeBulbs(List<Bulb> bulbs, List<Bulb> toCompareList) {
    List<Bulb> finalList = new ArrayList<Bulb>();
    Map<String, Boolean> set = new HashMap<String, Boolean>();
    // Exclusion is by MAC address: every bulb in bulbs whose address appears in toCompareList is
    // dropped, and the rest keep their order. HashMap accepts null keys, so null addresses match
    // each other.
    for (Bulb otherBulb : toCompareList) {
      set.put(otherBulb.getMacAddress(), true);
    }

    for (Bulb b : bulbs) {
      if (set.get(b.getMacAddress()) == null) {
        finalList.add(b);
      }
    }
    return finalList;
  }
  
  
  public void saveBoltStatus(BoltStatus boltStatus){
    // A null status is ignored. A stored record for the serial number gets the five incoming
    // fields copied in, and otherwise the incoming object is saved. In both cases storeColorState
    // runs before the save.
    if(boltStatus != null){
      BoltStatus bs = database.getBoltStatus(boltStatus.getSerialNumber());
      if(bs != null){
        bs.setActionType(boltStatus.getActionType());
        bs.setBrightness(boltStatus.getBrightness());
        bs.setColorMode(boltStatus.getColorMode());
        bs.setColorTemperature(boltStatus.getColorTemperature());
        bs.setRgbColor(boltStatus.getRgbColor());
        bs.storeColorState();
        database.save(bs);
        AppLogger.debug("proximity", String.format("save %s's status %s from db", bs.getSerialNumber(), bs.toString()));
      }else{
        boltStatus.storeColorState();
        database.save(boltStatus);
        AppLogger.debug("proximity", String.format("save %s's status %s from db", boltStatus.getSerialNumber(), boltStatus.toString()));
      }
    }
  }
  
  public BoltStatus getBoltStatus(String serialNumber){
    // Returns null when nothing is stored for the serial number; the lookup is logged either way.
    BoltStatus bs = database.getBoltStatus(serialNumber);
    AppLogger.debug("proximity", String.format("get %s's status %s from db", serialNumber, bs != null ? bs.toString() : "null"));
    return bs;
  }
}
