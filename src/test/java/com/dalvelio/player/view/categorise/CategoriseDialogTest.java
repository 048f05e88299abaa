/*
 * Exercises the dialog that files one song into categories, reaching it through
 * CategorisePanelTest's helpers: a song's row in the categorise panel is expanded and its
 * categorise button opens the dialog. The static helpers here read and click that dialog. rows
 * turns the whole list into short strings so its state can be compared in one assertEquals, and
 * tap and create change that state the way a user would. The tests cover creating categories,
 * moving the default, ticking and unticking, confirming or cancelling, and filing songs reached
 * from the playlist, search and statistic panels.
 */
package com.dalvelio.player.view.categorise;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvelio.player.AppTestBase;
import com.dalvelio.player.Device;
import com.dalvelio.player.R;
import com.dalvelio.player.model.po.Song;
import com.dalvelio.player.view.Main;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.dalvelio.player.view.categorise.CategorisePanelTest.categoriesOf;
import static com.dalvelio.player.view.categorise.CategorisePanelTest.dialogFor;
import static com.dalvelio.player.view.categorise.CategorisePanelTest.fileFrom;
import static com.dalvelio.player.view.categorise.CategorisePanelTest.galleryTexts;
import static com.dalvelio.player.view.categorise.CategorisePanelTest.netFavourites;
import static com.dalvelio.player.view.categorise.CategorisePanelTest.openPanel;
import static com.dalvelio.player.view.categorise.CategorisePanelTest.pick;
import static com.dalvelio.player.view.categorise.CategorisePanelTest.song;
import static com.dalvelio.player.view.categorise.CategorisePanelTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class CategoriseDialogTest extends AppTestBase {

    /** The dialog's rows as "name" with "*" for the default and "+" for ticked, e.g. "我的最爱*+". */
    static List<String> rows(Dialog d) {
        Device.idleUntil(() -> true);
        ListView lv = d.findViewById(R.id.cd_lv_categories);
        List<String> rows = new ArrayList<>();
        // Each row is built fresh through the adapter with no convert view, so its state comes
        // from the adapter's data and not from views on screen.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View r = lv.getAdapter().getView(i, null, lv);
            // A row that is both default and ticked reads name + "*+"; any other drawable on a
            // marker adds no character.
            rows.add(((TextView) r.findViewById(R.id.cda_tv_category_name)).getText()
                    + (icon(r, R.id.cda_iv_is_default) == R.drawable.cda_iv_default ? "*" : "")
                    + (icon(r, R.id.cda_iv_is_selected) == R.drawable.cda_iv_selected ? "+" : ""));
        }
        return rows;
    }

    private static int icon(View row, int id) {
        // Robolectric's drawable shadow records the resource id the drawable was created from, so
        // the marker's state is read as that id.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Clicks the default or selected marker of the dialog's row. */
    static void tap(Dialog d, int row, int id) {
        ListView lv = d.findViewById(R.id.cd_lv_categories);
        // The click goes to a row made by getView, not to a child of the ListView, so it only has
        // an effect because getView attaches the marker's listener.
        lv.getAdapter().getView(row, null, lv).findViewById(id).performClick();
    }

    static void create(Dialog d, String name) {
        ((EditText) d.findViewById(R.id.cd_et_category_name)).setText(name);
        // The outcome can only be seen through toast() and rows(), since the dialog stays open.
        d.findViewById(R.id.cd_btn_create_category).performClick();
    }

    @Test
    public void createsCategoryWarningOnEmptyNameAndToastingExisting() throws Exception {
        // A fresh library shows only the default 我的最爱 row, ticked for this song, before any
        // category is created.
        Main main = Device.firstRun(Device.mediaLibrary());
        ListView lv = openPanel(main);
        Song song = song(lv, 0);
        Dialog d = dialogFor(lv, song.getId());
        assertEquals("为《" + song.getName() + "》选择分类", ((TextView) d.findViewById(R.id.cd_tv_title)).getText().toString());
        assertEquals(List.of("我的最爱*+"), rows(d));
        create(d, "");
        assertEquals("请输入分类名称", toast());
        // The text 新分类名称 is rejected with the same warning as an empty name.
        create(d, "新分类名称");
        assertEquals("请输入分类名称", toast());
        create(d, "摇滚");
        assertEquals("已创建分类“摇滚”", toast());
        // The new category is listed first and comes ticked, while 我的最爱 keeps its default marker
        // and tick.
        assertEquals(List.of("摇滚+", "我的最爱*+"), rows(d));
        create(d, "摇滚");
        assertEquals("分类“摇滚”已存在", toast());
        // a failed creation leaves the ticks as they were
        assertEquals(List.of("摇滚+", "我的最爱*+"), rows(d));
    }

    @Test
    public void ticksSetsDefaultAndCategorisesOrCancels() throws Exception {
        Main main = Device.firstRun(Device.mediaLibrary());
        ListView lv = openPanel(main);
        String id = song(lv, 0).getId();
        Dialog d = dialogFor(lv, id);
        create(d, "摇滚");
        // The default moves from 我的最爱 to 摇滚; there is only one default, and ticks are not changed
        // by it.
        tap(d, 0, R.id.cda_iv_is_default);
        assertEquals(List.of("摇滚*+", "我的最爱+"), rows(d));
        tap(d, 1, R.id.cda_iv_is_selected);
        assertEquals(List.of("摇滚*+", "我的最爱"), rows(d));
        d.findViewById(R.id.cd_btn_categorise).performClick();
        Device.idleUntil(() -> true);
        assertEquals("分类成功", toast());
        assertFalse(d.isShowing());
        // With only 摇滚 ticked, the row shows 【本地】 plus 【摇滚】, and the gallery lists 摇滚 between 本地
        // and 我的最爱.
        assertEquals("【本地】【摇滚】", categoriesOf(lv, id));
        assertEquals(List.of("本地", "摇滚", "我的最爱"), galleryTexts(main, R.id.cp_glr_categories));

        // changes then cancel: nothing is kept, and the category made meanwhile is dropped
        d = dialogFor(lv, id);
        // Reopening shows what was saved: 摇滚 as default and ticked, 我的最爱 unticked.
        assertEquals(List.of("摇滚*+", "我的最爱"), rows(d));
        create(d, "爵士");
        tap(d, 1, R.id.cda_iv_is_selected);
        assertEquals(List.of("爵士+", "摇滚*", "我的最爱"), rows(d));
        d.findViewById(R.id.cd_btn_cancel).performClick();
        Device.idleUntil(() -> true);
        assertFalse(d.isShowing());
        assertEquals("【本地】【摇滚】", categoriesOf(lv, id));
        // A fresh dialog no longer lists 爵士, so cancelling also drops the category created during
        // that session.
        assertEquals(List.of("摇滚*+", "我的最爱"), rows(dialogFor(lv, id)));
    }

    @Test
    public void categorisesFromPlaylistSearchAndStatisticRows() throws Exception {
        Main main = Device.firstRun(Device.mediaLibrary());
        Set<String> filed = new HashSet<>();
        // Each of the three sources files one song into the dialog's default category without
        // changing any tick.
        fileFrom(main, R.id.pl_lv_play_list, 1, R.id.pla_tv_title, R.id.pla_ib_categorise);
        filed.add(idOf(main, R.id.pl_lv_play_list, 1));
        filed.addAll(netFavourites(main, 0));
        main.findViewById(R.id.np_btn_statistic_panel).performClick();
        // The statistic panel's list is created only after the click is handled, so the lookup
        // waits until it exists.
        Device.idleUntil(() -> main.findViewById(R.id.stp_lv_statistical_results) != null);
        fileFrom(main, R.id.stp_lv_statistical_results, 0, R.id.sta_tv_title, R.id.sta_btn_categorise);
        filed.add(idOf(main, R.id.stp_lv_statistical_results, 0));

        ListView lv = openPanel(main);
        // Gallery entry 1 is 我的最爱 here, because no other category has been created.
        pick(main, R.id.cp_glr_categories, 1);
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            shown.add(song(lv, i).getId());
        }
        // Sets ignore order and duplicates, so this checks only that the category holds exactly
        // the filed songs.
        assertEquals(filed, shown);
    }

    /** Id of the song on that row of a panel's list (each panel's item has getSong). */
    private static String idOf(Main main, int listId, int row) throws Exception {
        // Each panel's adapter item is of a different class, so getSong is looked up and invoked
        // by reflection; an item without it makes the test throw.
        Object item = ((ListView) main.findViewById(listId)).getAdapter().getItem(row);
        return ((Song) item.getClass().getMethod("getSong").invoke(item)).getId();
    }
}
