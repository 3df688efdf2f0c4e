package unnamed;

import com.evlaria.home.models.Dim;

/**
 * Contract for the dim view: loading, save result, data, enablement and errors.
 */
public interface DimView {
    public void showDimLoading();
    public void hideDimLoading();
    public void onDimSaved();
    public void showDim(Dim dim);
    public void setDimEnabled(boolean enabled);
    public void showDimError(String error);
}
