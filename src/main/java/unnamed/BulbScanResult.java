/*
 * Bus payload of a scan: the bulbs added by this scan (null when there were none) and the list
 * built from scanned devices.
 */
package unnamed;

import com.evlaria.home.models.Bulb;

import java.util.List;

public class BulbScanResult {
    private List<Bulb> updatedBulbs;
    private List<Bulb> originalBulbs;

    public BulbScanResult(List<Bulb> updatedBulbs, List<Bulb> originalBulbs) {
        this.updatedBulbs = updatedBulbs;
        this.originalBulbs = originalBulbs;
    }

    public List<Bulb> getUpdatedBulbs() {
        return updatedBulbs;
    }

    public List<Bulb> getOriginalBulbs() {
        return originalBulbs;
    }
}
