/*
 * Forwards each presenter call unchanged to the IStatusPageView given at construction:
 * setFaceLevel reaches onChangeFaceLevel and updateData reaches onUpdateData. It keeps no state
 * beyond that view.
 */
package tw.com.quaravio.smartdiaper.presenter;

import tw.com.quaravio.smartdiaper.data.local.model.Sensor;
import tw.com.quaravio.smartdiaper.ui.status.IStatusPageView;

public class StatusPagePresenterCompl implements IStatusPagePresenter {

    IStatusPageView iStatusPageView;

    public StatusPagePresenterCompl(IStatusPageView iStatusPageView) {
        this.iStatusPageView = iStatusPageView;
    }

    @Override
    public void setFaceLevel(StatusLevel statusLevel) {
        iStatusPageView.onChangeFaceLevel(statusLevel);
    }

    @Override
    public void updateData(Sensor sensor) {
        iStatusPageView.onUpdateData(sensor);
    }

}
