/*
 * Feeds a ListView with the statistic items held by the shared StatisticController, reading the
 * list again on every count, item and bind call. Each row shows a title, a ranked info line worded
 * by the controller's current statistic type, a status icon and four action buttons. Tapping a row
 * toggles selectedIndex and redraws the list, and only the selected row can reveal buttons,
 * depending on song status, download type, Wi-Fi and storage mount. Each revealed button carries
 * its row index as a tag, which its listener parses back and hands to the callback.
 */
package com.dalvelio.player.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvelio.player.R;
import com.dalvelio.player.controller.ExternalStorageStateController;
import com.dalvelio.player.controller.NetworkStateController;
import com.dalvelio.player.controller.PlayListController;
import com.dalvelio.player.controller.StatisticController;
import com.dalvelio.player.model.StatisticItem;
import com.dalvelio.player.model.po.Song;
import com.dalvelio.player.model.po.SongState;
import com.dalvelio.player.utils.ToolUtil;

public class StatisticAdapter extends BaseAdapter {
    private static final String tag = "StatisticAdapter";// log tag

    private Context context;// 上下文
    private LayoutInflater mInflater;
    private StatisticController statisticController;
    private StatisticAdapterCallBack statisticAdapterCallBack;
    private ListView listView;
    /**
     * -1 means no row is selected. itemClick toggles it, and getView compares each row against it
     * to decide highlighting and button visibility.
     */
    private int selectedIndex = -1;// 选定的项的索引

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Only stores the value. The caller must call notifyDataSetChanged for rows to redraw with the
     * new selection.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    // 回调
    public interface StatisticAdapterCallBack {
        // 添加到下载列表的回调
        void addToDownloadList(int position);

        // 播放的回调
        void play(int position);

        // 分类的回调
        void categorise(int position);

        // 添加到播放列表的回调
        void addToPlaylist(int position);
    }

    /**
     * The controller is fetched once, but its item list is read anew on each call, so new data
     * shows only after notifyDataSetChanged.
     */
    public StatisticAdapter(Context context, StatisticAdapterCallBack statisticAdapterCallBack) {
        this.context = context;
        mInflater = LayoutInflater.from(this.context);
        statisticController = StatisticController.getInstance(context);
        this.statisticAdapterCallBack = statisticAdapterCallBack;
    }

    @Override
    public int getCount() {
        // If reading the list throws, for example because it is null, the error is logged and -1
        // is returned instead of a size.
        int count = -1;
        try {
            count = statisticController.getStatisticItems().size();
        } catch (Exception e) {
            Log.v(tag, "getCount:" + e.getMessage());
        }
        return count;
    }

    @Override
    public StatisticItem getItem(int location) {
        // Any failure, such as a location outside the list, is logged and yields null rather than
        // an exception.
        StatisticItem statisticItem = null;
        try {
            statisticItem = statisticController.getStatisticItems().get(location);
        } catch (Exception e) {
            Log.v(tag, "getItem:" + e.getMessage());
        }
        return statisticItem;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    /**
     * Cached in the row view's tag so recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
        TextView tvTitle;// 单曲标题、歌者
        ImageView ivStatus;// 状态图标
        TextView tvInfo;// 根据统计类型的提示信息
        ImageButton btnAddToDownloadList;// 添加到下载列表
        ImageButton btnPlay;// 播放
        ImageButton btnCategorise;// 分类
        ImageButton btnAddToPlaylist;// 添加到播放列表
    }

    // 添加到下载列表的监听器
    private View.OnClickListener addToDownloadListClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the row index set in getView, so an Integer 3 becomes "3" and parses
            // back to 3. A button that never received a tag would throw here.
            int index = Integer.parseInt(v.getTag().toString());

            statisticAdapterCallBack.addToDownloadList(index);
        }
    };

    // 播放的监听器
    private View.OnClickListener playClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = Integer.parseInt(v.getTag().toString());

            statisticAdapterCallBack.play(index);
        }
    };

    // 分类的监听器
    private View.OnClickListener categoriseClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = Integer.parseInt(v.getTag().toString());

            statisticAdapterCallBack.categorise(index);
        }

    };

    // 添加到播放列表的监听器
    private View.OnClickListener addToPlaylistClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = Integer.parseInt(v.getTag().toString());

            statisticAdapterCallBack.addToPlaylist(index);
        }

    };

    // ItemClick
    private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Tapping row 2 with nothing selected selects 2, tapping 2 again clears the selection
            // to -1, and tapping 5 moves it there. The redraw then rebinds every visible row.
            try {
                if (selectedIndex != position)
                    selectedIndex = position;
                else
                    selectedIndex = -1;
                notifyDataSetChanged();
            } catch (Exception e) {
                Log.e(tag, "itemClick:" + e.getMessage());
            }
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row-click listener is attached once, on the first bind, which requires the parent to
        // be a ListView or the cast fails.
        if (listView == null) {
            listView = (ListView) parent;
            listView.setOnItemClickListener(itemClick);
        }

        final int index = position;// 定义对象索引进行操作

        ViewHolder holder = null;
        if (convertView == null) {
            // Inflated without a parent root, so layout params from the XML root are not applied
            // against the list.
            convertView = mInflater.inflate(R.layout.statistic_adapter, null);
            holder = new ViewHolder();
            holder.tvTitle = (TextView) convertView.findViewById(R.id.sta_tv_title);
            holder.tvInfo = (TextView) convertView.findViewById(R.id.sta_tv_statistic_info);
            holder.ivStatus = (ImageView) convertView.findViewById(R.id.sta_iv_status);

            holder.btnAddToDownloadList = (ImageButton) convertView
                    .findViewById(R.id.sta_btn_add_to_download_list);
            holder.btnPlay = (ImageButton) convertView.findViewById(R.id.sta_btn_play);
            holder.btnCategorise = (ImageButton) convertView.findViewById(R.id.sta_btn_categorise);
            holder.btnAddToPlaylist = (ImageButton) convertView
                    .findViewById(R.id.sta_btn_add_to_playlist);

            // The same four listener instances serve every row and tell rows apart only by the tag
            // on the clicked button.
            holder.btnAddToDownloadList.setOnClickListener(addToDownloadListClick);
            holder.btnPlay.setOnClickListener(playClick);
            holder.btnCategorise.setOnClickListener(categoriseClick);
            holder.btnAddToPlaylist.setOnClickListener(addToPlaylistClick);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Unlike getItem this lookup is not guarded, so an index past the list's end throws from
        // getView.
        StatisticItem statisticItem = statisticController.getStatisticItems().get(index);

        if (statisticItem != null) {
            // 格式化文件名称
            Song song = statisticItem.getSong();
            // With name "A" and author "B" the title is "A - B". With a name but no author it is
            // just "A", and with no name the song id is used.
            String strTitle = song.getName();
            if (!TextUtils.isEmpty(strTitle) && !TextUtils.isEmpty(song.getAuthor()))
                strTitle += " - " + song.getAuthor();

            if (TextUtils.isEmpty(strTitle))
                strTitle = song.getId();

            holder.tvTitle.setText(strTitle);

            // 统计信息
            SongState songState = statisticItem.getSongState();
            // One-based rank prefix, so index 0 gives "1 ". The result goes through Html.fromHtml,
            // so the format strings may carry markup.
            String strText = (index + 1) + " ";

            // There is no default case, so any other statistic type leaves only the rank prefix.
            switch (statisticController.getStatisticType()) {
                case StatisticController.STATISTIC_TYPE_MOST_PLAY:// 播放最多
                    strText += String.format(
                            context.getString(R.string.sta_tv_info_most_play), songState.getPlayCount());
                    break;

                case StatisticController.STATISTIC_TYPE_MOST_CUT:// 切歌最多
                    strText += String.format(context.getString(R.string.sta_tv_info_most_cut),
                            songState.getCutCount());
                    break;

                case StatisticController.STATISTIC_TYPE_LASTEST_PLAY:// 最近播放
                    String timeStr = ToolUtil.formatMilliseconds(songState.getLastestPlayTime());
                    strText += String.format(context.getString(R.string.sta_tv_info_lastest_play),
                            timeStr);
                    break;
            }

            holder.tvInfo.setText(Html.fromHtml(strText));

            // 隐藏控件,并设置点击无效
            holder.btnAddToDownloadList.setVisibility(View.INVISIBLE);
            holder.btnPlay.setVisibility(View.INVISIBLE);
            holder.btnCategorise.setVisibility(View.INVISIBLE);
            holder.btnAddToPlaylist.setVisibility(View.INVISIBLE);

            holder.btnAddToDownloadList.setClickable(false);
            holder.btnPlay.setClickable(false);
            holder.btnCategorise.setClickable(false);
            holder.btnAddToPlaylist.setClickable(false);

            // 设置状态
            holder.ivStatus.setVisibility(View.VISIBLE);
            // Status 1 marks a network song, 2 a download in progress, 3 one waiting to download,
            // and any other value, including 0, a local song.
            if (statisticItem.getSongState().getStatus() == 1) {// 网络状态
                holder.ivStatus.setBackgroundResource(R.drawable.lva_iv_status_net);

                // 下载类型是普通的才显示加号
                if (PlayListController.getInstance(context).getDownloadType() == PlayListController.DOWNLOAD_TYPE_MENUAL) {
                    if (selectedIndex >= 0 && index >= 0
                            && index == selectedIndex) {// 所选对象
                        if (NetworkStateController
                                .getInstance(context.getApplicationContext()).isWifi()
                                && ExternalStorageStateController
                                        .getInstance(context).isMediaMounted()) {
                            holder.btnAddToDownloadList.setVisibility(View.VISIBLE);
                            holder.btnAddToDownloadList.setClickable(true);
                            holder.btnAddToDownloadList.setTag(index);
                        } else {
                            holder.btnAddToDownloadList.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            } else if (statisticItem.getSongState().getStatus() == 2) {// 下载中状态
                holder.ivStatus.setBackgroundResource(R.drawable.lva_iv_status_downloading);
            } else if (statisticItem.getSongState().getStatus() == 3) {// 等待下载状态
                holder.ivStatus.setBackgroundResource(R.drawable.lva_iv_status_waitting_download);
            } else {
                holder.ivStatus.setBackgroundResource(R.drawable.lva_iv_status_local);
            }

            // The index >= 0 checks also keep the -1 "no selection" value from matching any row.
            if (selectedIndex >= 0 && index >= 0
                    && index == selectedIndex) {// 所选对象
                // 设置对象的背景色
                convertView.setBackgroundResource(R.drawable.lva_selected_bg);

                // Play and add-to-playlist stay hidden for any non-local status (1, 2 or 3) when
                // not on Wi-Fi, and for local status 0 when storage is not mounted. Otherwise both
                // are revealed with the row index as their tag.
                if ((statisticItem.getSongState().getStatus() != 0 && !NetworkStateController
                        .getInstance(context).isWifi())
                        || (statisticItem.getSongState().getStatus() == 0 && !ExternalStorageStateController
                                .getInstance(context).isMediaMounted())) {
                    // 网络状态如果不是在wifi下并且不是本地存在，不显示
                    // 本地状态如果不是在存储卡状态可用下不显示
                    holder.btnAddToPlaylist.setVisibility(View.INVISIBLE);
                    holder.btnPlay.setVisibility(View.INVISIBLE);
                } else {
                    holder.btnPlay.setVisibility(View.VISIBLE);
                    holder.btnPlay.setClickable(true);
                    holder.btnPlay.setTag(index);

                    holder.btnAddToPlaylist.setVisibility(View.VISIBLE);
                    holder.btnAddToPlaylist.setClickable(true);
                    holder.btnAddToPlaylist.setTag(index);
                }

                // Categorise is revealed for the selected row regardless of status, network or
                // storage.
                holder.btnCategorise.setVisibility(View.VISIBLE);
                holder.btnCategorise.setClickable(true);
                holder.btnCategorise.setTag(index);
            } else {
                // 背景色透明
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        return convertView;
    }
}
