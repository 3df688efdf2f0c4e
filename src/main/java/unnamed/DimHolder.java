/*
 * Event payload holding one Dim; DimLoader posts it on the bus.
 */
package unnamed;

import com.evlaria.home.models.Dim;

public class DimHolder {

    private Dim dim;

    public DimHolder(Dim dim) {
        this.dim = dim;
    }

    public Dim getDim() {
        return dim;
    }
}
