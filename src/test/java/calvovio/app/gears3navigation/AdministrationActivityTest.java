package calvovio.app.gears3navigation;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdministrationActivityTest {

    @Test
    public void launcherShowsSetupText() {
        AdministrationActivity activity = Robolectric.buildActivity(AdministrationActivity.class).setup().get();
        TextView text = activity.findViewById(R.id.textView);
        assertTrue(text.getText().toString().contains("help@navapp.example"));
    }
}
