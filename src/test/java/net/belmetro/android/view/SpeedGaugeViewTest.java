/*
 * Robolectric tests of the speed views. They cover SpeedGaugeView's number formatting, its string
 * lookup by resource name and its mapping of speeds onto angles. A smoke test checks that
 * SpeedoMeterView, TestResultView and ResultRowView can all measure, lay out and draw a result at
 * 480 by 640.
 */
package net.belmetro.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import net.belmetro.android.R;
import net.belmetro.android.model.SpeedResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpeedGaugeViewTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void formatValuePadsWithDecimalsUpToTheDigits() {
        SpeedGaugeView view = new SpeedGaugeView(context, null);
        // 3 is a count of digits: the decimals fill what the integer part leaves, padded with
        // zeros as in 5.00. None are added once the integer part has three or more digits, and
        // 1234.5 gives 1234 rather than 1235.
        assertEquals("12.3", view.formatValue(12.345f, 3));
        assertEquals("5.00", view.formatValue(5f, 3));
        assertEquals("1234", view.formatValue(1234.5f, 3));
        assertEquals("123", view.formatValue(123.4f, 3));
    }

    @Test
    public void baseViewLooksUpItsStringsByName() {
        SpeedGaugeView view = new SpeedGaugeView(context, null);
        assertEquals(context.getString(R.string.test_down), view.getStringResource("test_down"));
        // An unknown name falls back to the name itself instead of failing.
        assertEquals("no_such_string", view.getStringResource("no_such_string"));
    }

    @Test
    public void speedMapsOntoTheScaleSegmentBySegment() {
        SpeedGaugeView view = new SpeedGaugeView(context, null);
        // The first segment maps 0 to 1500 onto -170 to -130, so 1000 lands two thirds along at
        // -143.33. 50000 reaches the -10 end, and larger speeds stay there.
        assertEquals(-170, view.speedToAngle(0), 0.01);
        assertEquals(-130, view.speedToAngle(1500), 0.01);
        assertEquals(-143.33, view.speedToAngle(1000), 0.01);
        assertEquals(-10, view.speedToAngle(50000), 0.01);
        assertEquals(-10, view.speedToAngle(90000), 0.01);
        // 1500 and 1000 give 15 and 10, and 40000 gives 55. 90000 and 100 give the last argument,
        // 1000 and 50.
        assertEquals(15, view.interpolateValue(1500, 0, 10, 1000));
        assertEquals(10, view.interpolateValue(1000, 0, 10, 1000));
        assertEquals(55, view.interpolateValue(40000, 0, 10, 1000));
        assertEquals(1000, view.interpolateValue(90000, 0, 10, 1000));
        assertEquals(50, view.interpolateValue(100, 0, 60, 50));
    }

    @Test
    public void viewsDrawAResultWithTheirIcons() {
        SpeedResult result = new SpeedResult();
        result.addPingSample(20);
        result.downloadSpeed = 25000;
        result.uploadSpeed = 8000;
        result.downloadSamples[0] = 100;
        result.downloadSampleCount = 1;
        result.phase = "down";

        SpeedoMeterView gauge = new SpeedoMeterView(context, null);
        gauge.setSettingUnits(0);
        gauge.setResult(result);
        gauge.setValue(200000);
        draw(gauge);
        // Icons are checked after draw, which is expected to have loaded them.
        assertTrue(gauge.iconsLoaded);
        assertNotNull(gauge.icons[2]);
        // Units setting 0 gives Mbps on the gauge, while 1 gives kB on the result view.
        assertEquals("Mbps", gauge.unitLabel);

        TestResultView resultView = new TestResultView(context, null);
        resultView.setSettingUnits(1);
        resultView.setResult(result);
        draw(resultView);
        assertNotNull(resultView.icons[2]);
        assertEquals("kB", resultView.unitLabelLong);

        ResultRowView row = new ResultRowView(context, null);
        row.setSettingUnits(0);
        row.setSpeedResult(result);
        // Nothing is asserted for the row, so drawing it without an exception is the check.
        draw(row);
    }

    static void draw(View view) {
        // EXACTLY specs fix the size at 480 by 640 so that layout and drawing have a real area,
        // and the bitmap matches that size.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 640);
        view.draw(new Canvas(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)));
    }
}
