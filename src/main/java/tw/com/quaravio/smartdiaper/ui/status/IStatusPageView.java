/*
 * Callbacks a status page receives for new sensor data and a changed face level.
 */
package tw.com.quaravio.smartdiaper.ui.status;

import tw.com.quaravio.smartdiaper.data.local.model.Sensor;
import tw.com.quaravio.smartdiaper.presenter.StatusLevel;

public interface IStatusPageView {
    void onUpdateData(Sensor sensor);

    void onChangeFaceLevel(StatusLevel level);
}
