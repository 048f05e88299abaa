/*
 * Shows finished download tasks (completed, deleted or failed) from the list the caller passes in.
 * Each row shows the file name taken from the task path, a result text chosen by status, and a
 * play tip for completed tasks of type 0.
 */
package com.dalvelio.player.view.download;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvelio.player.R;
import com.dalvelio.player.model.po.DownloadTask;

import java.util.ArrayList;
import java.util.List;

public class DownloadCompletedAdapter extends BaseAdapter {

	/**
	 * The constructor replaces this list with the caller's own list, so the rows follow the
	 * caller's list rather than a copy.
	 */
	public List<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();// 已结束（完成、失败、删除）的下载任务列表
	private static final String tag = "DownloadCompletedAdapter";
	private LayoutInflater mInflater;
	private Context context;

	public DownloadCompletedAdapter(Context context, List<DownloadTask> downloadTasks) {
		// 构造初始化
		this.context = context;
		this.downloadTasks = downloadTasks;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return downloadTasks.size();
	}

	@Override
	public Object getItem(int position) {
		// An empty list gives null instead of indexing into it.
		if (null != downloadTasks && 0 != downloadTasks.size()) {
			return downloadTasks.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (null == convertView) {
			// 若view未被使用载入view，设置view内部元素
			convertView = mInflater.inflate(R.layout.download_completed_adapter, null);
			holder = new ViewHolder();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.dl_tv_completed_item_title);
			holder.tvTips = (TextView) convertView.findViewById(R.id.dl_tv_completed_item_tips);
			holder.tvResult = (TextView) convertView.findViewById(R.id.dl_tv_completed_item_result);
			// view设置tag(包括元素view)
			convertView.setTag(holder);
		} else {
			// 为ViewHolder取出出view设置的tag
			holder = (ViewHolder) convertView.getTag();
		}
		// 设置数据
		DownloadTask task = downloadTasks.get(position);
		if (null != task) {
			String title = "";
			try {
				String path = task.getPath();
				// The text after the last '/' becomes the title, e.g. "music/a.mp3" gives "a.mp3";
				// a path with no '/' gives lastIndexOf -1 + 1 = 0, so the whole path is shown; a
				// null path is logged and leaves the title empty.
				title = path.substring(path.lastIndexOf("/") + 1);
			} catch (Exception e) {
				Log.v(tag, "getTitle:" + e.getMessage());
			}
			String tips = "";
			String result;
			// Status 2 shows the completed text, plus the play tip only for type 0; 3 shows
			// deleted, 4 shows failed, and any other value shows the unknown text.
			switch (task.getStatus()) {
			case 2:
				result = context.getString(R.string.dca_tv_result_download_completed);
				if (task.getType() == 0) {
					tips = context.getString(R.string.dca_tv_tips_play);
				}
				break;
			case 3:
				result = context.getString(R.string.dca_tv_result_deleted);
				break;
			case 4:
				result = context.getString(R.string.dca_tv_result_failed);
				break;
			default:
				result = context.getString(R.string.dca_tv_result_unknown);
				break;
			}
			// All three texts are set on every draw, with the tip reset to "" when not playable,
			// so a recycled row never shows stale text.
			holder.tvTitle.setText(title);
			holder.tvTips.setText(tips);
			holder.tvResult.setText(result);
		}
		return convertView;
	}

	// ***************//
	// ** Classes **//
	// ***************//
	private class ViewHolder {
		TextView tvTitle;
		TextView tvTips;
		TextView tvResult;
	}

}
