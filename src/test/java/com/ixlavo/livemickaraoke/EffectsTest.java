/*
 * Robolectric tests of the effect panel. They cover adding, editing and removing effects on the
 * monitor track (id 78962) and the player track, and the one-minute limit on demo effects for free
 * users. Helpers read the popup's RecyclerView, map its children to effect ids and add an effect
 * through the effect list dialog. EngineProbe reports the engine's parameters for a track and
 * effect, or null when there are none. Each test starts from a fresh process and home activity.
 */
package com.ixlavo.livemickaraoke;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import app.effects.EffectPanel;

import host.EngineProbe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EffectsTest {
    private ActivityController<HomeActivity> c;
    private HomeActivity a;

    @Before
    public void setUp() {
        TestSupport.newProcess();
        c = TestSupport.startHome();
        a = c.get();
    }

    @After
    public void tearDown() {
        HomeScreenTest.closeAll(Arrays.asList(c));
    }

    /** The effect list of the popup just opened, laid out. */
    static RecyclerView popup() {
        TestSupport.idle();
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // This fails at once if the tap opened no popup, rather than reading an old one.
        assertTrue(p.isShowing());
        return p.getContentView().findViewById(R.id.effect_recycler);
    }

    /** The effect ids the panel shows, -1 for the add item. */
    static List<Integer> ids(RecyclerView panel) {
        TestSupport.idle();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < panel.getChildCount(); i++) {
            RecyclerView.ViewHolder h = panel.getChildViewHolder(panel.getChildAt(i));
            // Any holder that is not an EffectViewHolder counts as the add item, so a panel with
            // one effect reads [1233, -1].
            ids.add(h instanceof EffectPanel.EffectAdapter.EffectViewHolder
                    ? ((EffectPanel.EffectAdapter.EffectViewHolder) h).boundItem.effectId : -1);
        }
        return ids;
    }

    static View item(RecyclerView panel, int effectId) {
        // An absent id gives indexOf -1, and getChildAt(-1) returns null, so the caller then fails
        // on a null view.
        return panel.getChildAt(ids(panel).indexOf(effectId));
    }

    /** Taps the add item and then the effect in the effect list; returns the list's dialog. */
    static Dialog add(RecyclerView panel, int effectId) {
        item(panel, -1).performClick();
        TestSupport.idle();
        Dialog list = ShadowDialog.getLatestDialog();
        RecyclerView effects = list.findViewById(R.id.effect_list_recycler);
        // The effect list shows ids from 1230 upward in order, so 1233 is the child at index 3.
        effects.getChildAt(effectId - 1230).performClick();
        TestSupport.idle();
        return list;
    }

    private static String title() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void monitorEffectIsAddedEditedAndRemoved() {
        a.fxBtn.performClick();
        RecyclerView panel = popup();
        assertEquals(Arrays.asList(-1), ids(panel));
        item(panel, -1).performClick();
        TestSupport.idle();
        Dialog list = ShadowDialog.getLatestDialog();
        RecyclerView effects = list.findViewById(R.id.effect_list_recycler);
        // Seven effects are listed, and only indexes 4 to 6 show the demo badge.
        assertEquals(7, effects.getChildCount());
        for (int i = 0; i < 7; i++) {
            assertEquals(i >= 4 ? View.VISIBLE : View.GONE, effects.getChildAt(i).findViewById(R.id.effect_list_item_demo).getVisibility());
        }
        effects.getChildAt(3).performClick();
        TestSupport.idle();
        assertFalse(list.isShowing());
        // Picking an effect closes the list and puts the effect before the add item.
        assertEquals(Arrays.asList(1233, -1), ids(panel));
        assertArrayEquals(new float[]{0.3f, 0.3f, 0.8f, 0, 0, 0, 0, 0}, EngineProbe.effect(78962, 1233), 1e-6f);
        add(panel, 1233);
        // Adding an effect that the track already has leaves the panel unchanged.
        assertEquals(Arrays.asList(1233, -1), ids(panel));

        item(panel, 1233).performClick();
        TestSupport.idle();
        Dialog changer = ShadowDialog.getLatestDialog();
        RecyclerView sliders = changer.findViewById(R.id.effect_changer_recycler);
        assertEquals(3, sliders.getChildCount());
        SeekBar crossFeed = sliders.getChildAt(1).findViewById(R.id.effect_changer_item_seekbar);
        // The slider starts at 33 for the engine's 0.3, and 50 then sets 0.45, which matches 0 to
        // 0.9 mapped onto 0 to 100 (0.3 / 0.9 ≈ 33, 0.5 * 0.9 = 0.45).
        assertEquals(33, crossFeed.getProgress());
        crossFeed.setProgress(50);
        // The value reaches the engine as the slider moves, before OK is pressed.
        assertEquals(0.45f, EngineProbe.effect(78962, 1233)[1], 1e-6f);
        changer.findViewById(R.id.effect_changer_ok_btn).performClick();
        TestSupport.idle();
        assertFalse(changer.isShowing());

        item(panel, 1233).findViewById(R.id.effect_item_close_btn).performClick();
        assertEquals(Arrays.asList(-1), ids(panel));
        // The close button removes the effect from the engine as well as from the list.
        assertNull(EngineProbe.effect(78962, 1233));
    }

    @Test
    public void demoEffectIsOfferedAndRemovedAfterOneMinute() {
        a.fxBtn.performClick();
        RecyclerView panel = popup();
        Dialog list = add(panel, 1234);
        // A free user picking a demo effect is asked first; the neutral button leads to Go Pro,
        // and dismissing that adds nothing.
        assertEquals("Demo Effect", title());
        HomeScreenTest.button(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Go Pro", title());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertEquals(Arrays.asList(-1), ids(panel));

        ((RecyclerView) list.findViewById(R.id.effect_list_recycler)).getChildAt(4).performClick();
        TestSupport.idle();
        HomeScreenTest.button(DialogInterface.BUTTON_POSITIVE);
        assertFalse(list.isShowing());
        assertEquals(Arrays.asList(1234, -1), ids(panel));
        assertEquals(View.VISIBLE, item(panel, 1234).findViewById(R.id.effect_item_try).getVisibility());
        assertArrayEquals(new float[]{0, 0.003f, 0.3f, 0, 0, 0, 0, 0}, EngineProbe.effect(78962, 1234), 1e-6f);

        // After 59 s the effect is still there; 2 s more passes the one-minute limit, so the
        // effect leaves both the panel and the engine and an alert names it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(Arrays.asList(1234, -1), ids(panel));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList(-1), ids(panel));
        assertNull(EngineProbe.effect(78962, 1234));
        assertEquals("Crossed time limit of demo effect: Compressor",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void playerEffectGoesOnThePlayerTrack() throws Exception {
        int id = HomeScreenTest.load(a, 2000);
        a.playerFxBtn.performClick();
        add(popup(), 1230);
        assertArrayEquals(new float[]{1, 1, 1, 0, 0, 0, 0, 0}, EngineProbe.effect(id, 1230), 0);
        // The player fx button targets the loaded track, and the monitor track gets nothing.
        assertNull(EngineProbe.effect(78962, 1230));
    }
}
