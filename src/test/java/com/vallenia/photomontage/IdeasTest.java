/*
 * Checks the ideas screen (DashboardActivity). With a local AppServer running, its grid fills with
 * the four ideas the server lists, and a tap records the position in MyApplication and shows the
 * large view. With no server, it shows the connection message instead.
 */
package com.vallenia.photomontage;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import photomontage.bikephotoeditor.bikephotoframe.R;
import server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IdeasTest {

    @Test
    public void showsEachIdeaTheServerListsAndATapShowsItLarge() throws Exception {
        AppServer server = AppRun.server(data -> { });
        try {
            DashboardActivity ideas = Robolectric.buildActivity(DashboardActivity.class).setup().get();
            GridView grid = ideas.findViewById(R.id.grid_ideas);
            AppRun.waitFor(() -> grid.getAdapter().getCount() == 4, 10000);
            grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
            // Tapping position 2 stores 2 in the application object, and the large view becomes
            // visible.
            assertEquals(2, ((MyApplication) ideas.getApplication()).getPosition());
            assertEquals(View.VISIBLE, ideas.findViewById(R.id.img_idea_large).getVisibility());
            MyApplication app = (MyApplication) ideas.getApplication();
            // Setting the same list again must leave the grid at four items.
            app.setImages(app.getImages());
            assertEquals(4, grid.getAdapter().getCount());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running for
            // later tests.
            server.stop();
        }
    }

    @Test
    public void withTheServerDownTheConnectionMessageShows() throws Exception {
        DashboardActivity ideas = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // No server is started here, so the screen must show the alert; the wait ends after 10 s.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(ideas.getString(R.string.msg_connection_not_available),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
