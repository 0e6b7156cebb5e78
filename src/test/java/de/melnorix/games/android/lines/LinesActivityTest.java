package de.melnorix.games.android.lines;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LinesActivityTest {

    /**
     * number of views in group that show a ball
     */
    static int balls(ViewGroup group) {
        int count = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            Drawable drawable = ((ImageView) group.getChildAt(i)).getDrawable();
            if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) count++;
        }
        return count;
    }

    @Test
    public void startShowsNewGameOnFirstPage() throws Exception {
        LinesActivity activity = (LinesActivity) LinesStart.launch();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.mainPager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Global scores", pager.getAdapter().getPageTitle(1));
        assertEquals(3, balls((ViewGroup) activity.findViewById(R.id.cellTable)));
        assertEquals(3, balls((ViewGroup) activity.findViewById(R.id.preview)));
        assertEquals("0", ((TextView) activity.findViewById(R.id.actualscore)).getText().toString());
        assertEquals(activity.getString(R.string.welcome), ShadowToast.getTextOfLatestToast());
    }
}
