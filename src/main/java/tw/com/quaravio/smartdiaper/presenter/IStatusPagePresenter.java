/*
 * Contract for passing a status level and a Sensor on to the status-page view.
 */
package tw.com.quaravio.smartdiaper.presenter;

import tw.com.quaravio.smartdiaper.data.local.model.Sensor;

public interface IStatusPagePresenter {
    void setFaceLevel(StatusLevel statusLevel);

    void updateData(Sensor sensor);

}
