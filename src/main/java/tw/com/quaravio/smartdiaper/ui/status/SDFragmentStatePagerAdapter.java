/*
 * Pager adapter that shows one status page fragment per Sensor in an ordered list; addPage and
 * deletePage edit that list and refresh the pager.
 */
package tw.com.quaravio.smartdiaper.ui.status;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import tw.com.quaravio.smartdiaper.data.local.model.Sensor;

public class SDFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<Sensor> pageSensors = new ArrayList<>();


    public SDFragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return pageSensors.size();
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is built for each request from the sensor at that index.
        return StatusPageFragment.getInstance(pageSensors.get(position));
    }

    public void deletePage(final int position) {
        // The guard only skips an empty list; position must still be in range or remove throws.
        if (getCount() > 0) {
            pageSensors.remove(position);
            notifyDataSetChanged();
        }
    }

    public void addPage(Sensor sensor) {
        pageSensors.add(sensor);
        notifyDataSetChanged();
    }


    @Override
    public int getItemPosition(Object object) {
        // Always recreate pages so added or removed sensors show up
        return        POSITION_NONE;
    }
}
