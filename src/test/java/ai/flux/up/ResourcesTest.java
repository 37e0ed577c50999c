/*
 * Checks under Robolectric that the generated R ids reach the app's resources: the theme's full
 * name, the light theme's windowNoTitle flag, a sized image for each listed drawable, and the xml
 * rule file's entry name.
 */
package ai.flux.up;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.res.TypedArray;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void themesAndDrawablesResolveThroughR() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("ai.flux.up:style/FluxTheme", context.getResources().getResourceName(R.style.FluxTheme));
        TypedArray light = context.obtainStyledAttributes(R.style.FluxThemeLight, new int[] {android.R.attr.windowNoTitle});
        assertTrue(light.getBoolean(0, false));
        // The framework pools TypedArray objects, so each one is handed back after reading.
        light.recycle();
        for (int id : new int[] {R.drawable.flux_brand, R.drawable.flux_studio, R.drawable.ic_flux,
                R.drawable.ic_flux_chevron, R.drawable.ic_flux_forward, R.drawable.ic_flux_status}) {
            // getIntrinsicWidth gives -1 for a drawable without a set size, so each listed
            // drawable must declare one.
            assertTrue(context.getDrawable(id).getIntrinsicWidth() > 0);
        }
        assertEquals("data_extraction_rules", context.getResources().getResourceEntryName(R.xml.data_extraction_rules));
    }
}
