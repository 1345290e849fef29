/*
 * Checks under Robolectric that every id compiled into three library R classes equals the id that
 * the app's resource table resolves for the same type and name.
 */
package id.my.viatech.spektra;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommittedRTest {

    /** Every id in the three committed R classes is the id of that resource in the compiled table. */
    @Test
    public void committedRIdsMatchResourceTable() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        int checked = 0;
        for (Class<?> r : new Class<?>[] {androidx.cardview.R.class, androidx.lifecycle.runtime.R.class,
                androidx.lifecycle.viewmodel.savedstate.R.class}) {
            for (Class<?> type : r.getDeclaredClasses()) {
                String t = type.getSimpleName();
                // Fields in styleable are int arrays and attribute indexes, not resource ids, and
                // getInt on an array field would throw.
                if (t.equals("styleable")) continue;
                for (Field f : type.getDeclaredFields()) {
                    // Style names keep their dots in the resource table but become underscores in
                    // Java, so a field "A_B" is looked up as "A.B".
                    String name = t.equals("style") ? f.getName().replace('_', '.') : f.getName();
                    assertEquals(t + "/" + name, f.getInt(null), res.getIdentifier(name, t, pkg));
                    checked++;
                }
            }
        }
        // The fixed total also fails if a class loses or gains fields, or if the loops find
        // nothing at all.
        assertEquals(26, checked);
    }
}
