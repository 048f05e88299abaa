/*
 * Drives the download waiting dialog through the progress notification's content intent and checks
 * its title, waiting count and buttons. The first test stops a download by dropping Wi-Fi, then
 * resumes it with an HTTP Range request that starts at the size of the saved part file. The second
 * deletes one song's running task, then all remaining tasks, and checks the files on disk, the
 * task statuses, and the summary and rows of the completed panel. The static flag
 * DownloadWaitingDialog.isWaittingDialogOpen tells openFromNotification when the dialog is up.
 */
package com.dalvelio.player.view.download;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvelio.player.AppTestBase;
import com.dalvelio.player.Device;
import com.dalvelio.player.R;
import com.dalvelio.player.controller.download.DownloadService;
import com.dalvelio.player.model.po.Song;
import com.dalvelio.player.stubs.StubSite;
import com.dalvelio.player.view.Main;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

import static com.dalvelio.player.controller.download.DownloadService.NOTIFICATION_COMPLETED_ID;
import static com.dalvelio.player.controller.download.DownloadService.NOTIFICATION_PROGRESS_ID;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DownloadWaitingDialogTest extends AppTestBase {

    @Test
    public void progressNotificationOpensTheDialogThatSuspendsAndStartsAgain() throws Exception {
        Main main = Device.firstRun(Device.mediaLibrary());
        Song song = Device.downloadPlaylistRow(main, 0);
        // Back closes it as its buttons do, so the notification opens it again
        openFromNotification().onBackPressed();
        Device.idleUntil(() -> true);
        // Back must clear the static open flag, or openFromNotification would return a dialog at
        // once without sending the intent.
        assertFalse(DownloadWaitingDialog.isWaittingDialogOpen);
        AlertDialog dialog = openFromNotification();
        Device.idleUntil(() -> ((ProgressBar) dialog.findViewById(R.id.wdp_pb_download_progress)).getProgress() > 0);
        assertEquals("正在下载[" + song.getName() + "-" + song.getAuthor() + ".mp3]", text(dialog, R.id.wdp_tv_download_title));
        // One song makes three tasks; with its mp3 running, two are waiting.
        assertEquals("还有2个任务等待下载", text(dialog, R.id.wdp_tv_download_waiting_count));
        Button button = dialog.findViewById(R.id.wdp_btn_suspend_download);
        assertEquals("下次再下载", button.getText().toString());

        // Wi-Fi is lost: the download stops and keeps its part, the dialog offers to start again
        wifi(false);
        Device.idleUntil(() -> button.getText().toString().equals("开始下载"));
        assertNull(Device.notification(NOTIFICATION_PROGRESS_ID));
        assertEquals(asList(0, 0, 0), Device.taskStatuses(song.getId()));
        // The partial mp3 is the final path plus DownloadService.TEMP_TYPE, and it keeps the bytes
        // fetched before the stop.
        File part = new File(Device.downloadFiles(song)[0] + DownloadService.TEMP_TYPE);
        long size = part.length();
        assertTrue(size > 0);

        wifi(true);
        // Requests are cleared so that the Range request seen next can only come from this resume.
        StubSite.clearRequests();
        button.performClick();
        assertFalse(dialog.isShowing());
        Device.idleUntil(() -> StubSite.requests().contains(
                "GET www.google.cn/music/file/" + song.getId() + ".mp3 Range: bytes=" + size + "-"));
        Device.idleUntil(() -> part.length() > size);

        AlertDialog again = openFromNotification();
        Button suspend = again.findViewById(R.id.wdp_btn_suspend_download);
        // The button may still show its restart text from the earlier stop, so the test waits for
        // it to switch back before clicking.
        Device.idleUntil(() -> suspend.getText().toString().equals("下次再下载"));
        suspend.performClick();
        Device.idleUntil(() -> true);
        assertFalse(again.isShowing());
        assertNull(Device.notification(NOTIFICATION_PROGRESS_ID));
        assertEquals(asList(0, 0, 0), Device.taskStatuses(song.getId()));
        // Suspending keeps the part file, which is already longer than before the resume.
        assertTrue(part.length() > size);
    }

    @Test
    public void dialogDeletesTheTaskThenAllTasksAndTheCompletedPanelListsThem() throws Exception {
        Main main = Device.firstRun(Device.mediaLibrary());
        Song a = Device.downloadPlaylistRow(main, 0);
        Song b = Device.downloadPlaylistRow(main, 1);
        String aName = a.getName() + "-" + a.getAuthor();
        String bName = b.getName() + "-" + b.getAuthor();
        AlertDialog dialog = openFromNotification();
        Device.idleUntil(() -> text(dialog, R.id.wdp_tv_download_title).equals("正在下载[" + aName + ".mp3]"));
        // Two songs make six tasks; with one running, five are waiting.
        assertEquals("还有5个任务等待下载", text(dialog, R.id.wdp_tv_download_waiting_count));
        dialog.findViewById(R.id.wdp_btn_delete_task).performClick();
        assertFalse(dialog.isShowing());

        // the song's other tasks download, then the next song starts
        Device.idleUntil(() -> Device.taskStatuses(b.getId()).get(0) == 1);
        assertEquals(asList(3, 2, 2), Device.taskStatuses(a.getId()));
        File[] aFiles = Device.downloadFiles(a);
        // Deleting the running task removes both the mp3 and its part file, while the same song's
        // lrc and png still download.
        assertFalse(aFiles[0].exists() || new File(aFiles[0] + DownloadService.TEMP_TYPE).exists());
        assertTrue(aFiles[1].isFile() && aFiles[2].isFile());

        AlertDialog second = openFromNotification();
        Device.idleUntil(() -> text(second, R.id.wdp_tv_download_title).equals("正在下载[" + bName + ".mp3]"));
        // Only song b's three tasks remain; one is running, so two are waiting.
        assertEquals("还有2个任务等待下载", text(second, R.id.wdp_tv_download_waiting_count));
        second.findViewById(R.id.wdp_btn_delete_all_task).performClick();
        assertFalse(second.isShowing());
        Device.idleUntil(() -> Device.notification(NOTIFICATION_COMPLETED_ID) != null);
        assertEquals(asList(3, 3, 3), Device.taskStatuses(b.getId()));
        for (File f : Device.downloadFiles(b)) {
            assertFalse(f.exists() || new File(f + DownloadService.TEMP_TYPE).exists());
        }

        // Of the six tasks, a's lrc and png completed, and a's mp3 and all three of b's were
        // deleted.
        String summary = "共6个任务：完成2个，失败0个，删除4个";
        assertEquals(summary, Device.notificationText(NOTIFICATION_COMPLETED_ID, R.id.dcn_tv_completed_details));
        DownloadCompletedPanel panel = Device.openCompletedPanel();
        assertEquals(summary, ((TextView) panel.findViewById(R.id.dcp_tv_completed)).getText().toString());
        ListView list = panel.findViewById(R.id.dcp_lv_completed);
        assertEquals(asList(aName + ".lrc 下载完成", aName + ".png 下载完成", aName + ".mp3 已删除",
                bName + ".mp3 已删除", bName + ".lrc 已删除", bName + ".png 已删除"),
                Device.rowTexts(list, R.id.dl_tv_completed_item_title, R.id.dl_tv_completed_item_result));
        // Row 3 is a deleted mp3, yet clicking it still finishes the panel.
        list.performItemClick(list.getChildAt(3), 3, 0);
        assertTrue(panel.isFinishing());
    }

    private static AlertDialog openFromNotification() throws Exception {
        // Sends the progress notification's content intent as a tap would, then waits for the open
        // flag before taking the newest AlertDialog.
        Device.idleUntil(() -> Device.notification(NOTIFICATION_PROGRESS_ID) != null);
        Device.notification(NOTIFICATION_PROGRESS_ID).contentIntent.send();
        Device.idleUntil(() -> DownloadWaitingDialog.isWaittingDialogOpen);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Wi-Fi as the system changes it: the connection, then its broadcast. */
    private void wifi(boolean on) {
        // Unlike the copy in CategorisePanelTest, this does not idle after sending, so callers
        // wait for the effect they expect.
        setWifi(on);
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(intent);
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
