/*
 * Base fragment whose onDestroy only calls the superclass, adding no behavior.
 */
package tw.com.quaravio.smartdiaper.ui;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
