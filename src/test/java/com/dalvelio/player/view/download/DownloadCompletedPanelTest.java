/*
 * Downloads the first playlist row, follows the completion notification into the completed panel,
 * and checks its summary and rows. Clicking the mp3 row finishes the panel and makes PlayerService
 * play that file.
 */
package com.dalvelio.player.view.download;

import android.media.MediaPlayer;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvelio.player.AppTestBase;
import com.dalvelio.player.Device;
import com.dalvelio.player.R;
import com.dalvelio.player.controller.PlayListController;
import com.dalvelio.player.controller.PlayerService;
import com.dalvelio.player.controller.download.DownloadService;
import com.dalvelio.player.model.po.Song;
import com.dalvelio.player.view.Main;

import org.junit.Test;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadCompletedPanelTest extends AppTestBase {

    @Test
    public void completionNotificationOpensThePanelWhereTheCompletedMp3Plays() throws Exception {
        Main main = Device.firstRun(Device.mediaLibrary());
        Song song = Device.downloadPlaylistRow(main, 0);
        Device.idleUntilMp3Downloaded(song);
        Device.idleUntil(() -> Device.notification(DownloadService.NOTIFICATION_COMPLETED_ID) != null);
        // Once every task of the song is done, the progress notification is replaced by the
        // completion notification.
        assertNull(Device.notification(DownloadService.NOTIFICATION_PROGRESS_ID));

        DownloadCompletedPanel panel = Device.openCompletedPanel();
        // Opening the panel clears the completion notification.
        assertNull(Device.notification(DownloadService.NOTIFICATION_COMPLETED_ID));
        // Each song gives three tasks, mp3, lrc and png, and only the mp3 row offers to play.
        assertEquals("共3个任务：完成3个，失败0个，删除0个",
                ((TextView) panel.findViewById(R.id.dcp_tv_completed)).getText().toString());
        String name = song.getName() + "-" + song.getAuthor();
        ListView list = panel.findViewById(R.id.dcp_lv_completed);
        assertEquals(Arrays.asList(name + ".mp3 点击播放 下载完成", name + ".lrc 下载完成", name + ".png 下载完成"),
                Device.rowTexts(list, R.id.dl_tv_completed_item_title, R.id.dl_tv_completed_item_tips,
                        R.id.dl_tv_completed_item_result));

        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(panel.isFinishing());
        String mp3 = Device.downloadFiles(song)[0].getPath();
        // PlayerService keeps its MediaPlayer in a private field, so reflection is needed to
        // compare the shadow's data source with the downloaded mp3 path.
        Field field = PlayerService.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(Device.service(PlayerService.class));
        Device.idleUntil(() -> DataSource.toDataSource(mp3).equals(shadowOf(player).getDataSource()));
        // The played song is also put at the head of the playlist.
        assertEquals(song.getId(), PlayListController.getInstance(app).getList().get(0).getSong().getId());
    }
}
