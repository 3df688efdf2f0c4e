/*
 * Fetches the latest firmware record for one device model and turns the reply into a Firmware
 * model. The factories pass the model as a deviceModel parameter and Gson fills the exposed
 * fields. copyFrom moves those fields onto this instance, and toFirmware maps them across,
 * reducing the support_commands map to one flag.
 */
package unnamed;

import com.android.volley.Request;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evlaria.home.models.Firmware;

import java.util.LinkedHashMap;
import java.util.Properties;

public class FirmwareRequest extends BaseRequest<FirmwareRequest> {
    @SerializedName("version_number")
    @Expose
    public String versionNumber;

    @SerializedName("checksum")
    @Expose
    public String checksum;

    @SerializedName("download_url")
    @Expose
    public String downloadUrl;

    @SerializedName("change_log")
    @Expose
    public String changeLog;

    @SerializedName("device_model")
    @Expose
    public String deviceModel;

    /**
     * Maps command names to integer values; only the reset-serial-number entry is read here.
     */
    @SerializedName("support_commands")
    @Expose
    public LinkedHashMap<String, Integer> supportCommands;

    public static FirmwareRequest getLatestLeo(Callback<FirmwareRequest> callback) {
        Properties params = new Properties();
        params.put("deviceModel", "leo");
        return new FirmwareRequest("shine_firmwares/get_latest", params, callback);
    }

    public static FirmwareRequest getLatestLeoA(Callback<FirmwareRequest> callback) {
        Properties params = new Properties();
        params.put("deviceModel", "leoA");
        return new FirmwareRequest("shine_firmwares/get_latest", params, callback);
    }

    public FirmwareRequest(String fragment, Properties params, Callback<FirmwareRequest> callback) {
        super(null, fragment, params, callback);
    }

    /**
     * The reset flag is true only when the map exists, holds the key and its value equals 1. For
     * example, {"PTBTLECommandCodeResetSerialNumber": 1} gives true, while a value of 0 or null, a
     * missing key or a null map gives false.
     */
    public Firmware toFirmware() {
        Firmware firmware = new Firmware();
        firmware.setVersionNumber(versionNumber);
        firmware.setDownloadUrl(downloadUrl);
        firmware.setChecksum(checksum);
        firmware.setChangeLog(changeLog);
        firmware.setModelNumber(deviceModel);

        boolean bSupportResetSN = false;
        if ( supportCommands != null &&
                supportCommands.containsKey("PTBTLECommandCodeResetSerialNumber")) {
            Integer value = supportCommands.get("PTBTLECommandCodeResetSerialNumber");
            if ( value != null && value.intValue() == 1 ) {
                bSupportResetSN = true;
            }
        }
        firmware.setSupportResetSN(bSupportResetSN);
        return firmware;
    }

    @Override
    protected void copyFrom(Object o) {
        FirmwareRequest other = (FirmwareRequest) o;
        this.versionNumber = other.versionNumber;
        this.checksum = other.checksum;
        this.downloadUrl = other.downloadUrl;
        this.supportCommands = other.supportCommands;
        this.changeLog = other.changeLog;
        this.deviceModel = other.deviceModel;
    }

    /**
     * Marks firmware lookups as low priority in the Volley queue, so higher-priority requests
     * waiting at the same time are served first.
     */
    @Override
    public Request.Priority getPriority() {
        return Request.Priority.LOW;
    }

}
