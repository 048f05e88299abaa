/*
 * The constructor builds and shows a fixed-size dialog, seeds levelStack from the given path, and
 * displays the deepest level it found. Tapping a folder that has subfolders pushes its listing and
 * makes its path the title. Tapping Back pops one level, and a row's radio button copies that
 * row's path into the title. The adapter reads directoryPaths and tvTitle on every redraw, so
 * every change to either is followed by notifyDataSetChanged. Only OK reports a result, through
 * OnSelectedCompleted.
 */
package com.dalvelio.player.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvelio.player.R;
import com.dalvelio.player.utils.ToastUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * A folder picker that cannot be cancelled. The title text doubles as the selection, and OK passes
 * it to the callback. levelStack is a stack of listings, one per level, and every level except the
 * sdcard root starts with the Back label.
 */
public class FolderSelectedDialog {	
	private static final String tag = "CategoriseDialog";

	/**
	 * May be left unset; OK then skips the callback but still dismisses.
	 */
	private OnSelectedCompleted onSelectedCompleted;
	
	private RelativeLayout rlDialog;
	private TextView tvTitle;
	private Button btnOK;
	private Button btnCancel;
	private ListView lvFolders;
	
	private FileAdapter adapter;
	
	private Context context;
	private Dialog dialog;
	/**
	 * The list the adapter draws. After any navigation it is the same object as the top entry of
	 * levelStack, and it is replaced, not edited, when the level changes.
	 */
	private ArrayList<String> directoryPaths;
	private ArrayList<ArrayList<String>> levelStack;
	
	public void setOnSelectedCompleted(OnSelectedCompleted onSelectedCompleted) {
		this.onSelectedCompleted = onSelectedCompleted;
	}

	public FolderSelectedDialog(Context context, String path){
		this.context = context;
		this.rlDialog = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.folder_selected_dialog, null);
		this.tvTitle = (TextView)rlDialog.findViewById(R.id.fsd_tv_title);
		this.lvFolders = (ListView)rlDialog.findViewById(R.id.fsd_lv_folders);
		this.btnCancel = (Button)rlDialog.findViewById(R.id.fsd_btn_cancel);
		this.btnOK = (Button)rlDialog.findViewById(R.id.fsd_btn_ok);
		this.btnOK.setOnClickListener(okClick);
		this.btnCancel.setOnClickListener(cancelClick);
		
		//show dialog
		this.dialog = new Dialog(context, R.style.NobackDialog);
        // The content view and the size are applied after show(). The window attributes are read
        // and written back, so only width and height change; getDimension gives pixels, which are
        // truncated to int.
        dialog.show();
        dialog.getWindow().setContentView(rlDialog);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = (int)context.getResources().getDimension(R.dimen.cd_width);
        lp.height = (int)context.getResources().getDimension(R.dimen.cd_height);
        dialog.getWindow().setAttributes(lp);
        // With cancelling off, the back key and outside touches do not close the dialog, so only
        // OK and Cancel dismiss it.
        dialog.setCancelable(false);
        //build listview
		this.tvTitle.setText(path);
		this.directoryPaths = new ArrayList<String>();
		this.levelStack = new ArrayList<ArrayList<String>>();
		
		// Walks each slash prefix of path. For "/mnt/sdcard/Music/Pop" it lists "/mnt/sdcard" with
		// no Back entry, then "/mnt/sdcard/Music" with one; outside the sdcard the first level listed
		// has no Back entry either. "/mnt" is skipped. Only folders that have at least one subfolder
		// are queued.
		int index = 0;
		// index is moved one past the slash found before searching again, so the leading slash at
		// 0 never yields an empty prefix. When no slash is left, the whole path is listed only if
		// it is the sdcard root; otherwise the loop breaks, so a deeper path's own folder is never
		// listed here.
		do {
			index++;
			index = path.indexOf("/", index);
			String curPath;
			if(index >= 0){
				curPath = path.substring(0, index);
			}else{
				curPath = path;
				if("/mnt/sdcard".equals(curPath.toLowerCase()) 
						|| "/sdcard".equals(curPath.toLowerCase())){
					
				}else{
					break;
				}
			}
			if(!TextUtils.isEmpty(curPath) && !"/mnt".equals(curPath)){

				if("/mnt/sdcard".equals(curPath.toLowerCase()) 
						|| "/sdcard".equals(curPath.toLowerCase())){
					File curFile = new File(curPath);
					// listFiles() is null when the path is not a readable directory, and such a
					// level is skipped.
					if(curFile.listFiles() != null && curFile.listFiles().length > 0){
						ArrayList<String> dirs = new ArrayList<String>();
						for(File file : curFile.listFiles()){
							if(file.isDirectory()){
								dirs.add(file.getAbsolutePath());
							}
						}
						if(dirs.size() > 0){
							levelStack.add(dirs);
						}
					}
				}else{
					File curFile = new File(curPath);
					if(curFile.listFiles() != null && curFile.listFiles().length > 0){
						ArrayList<String> dirs = new ArrayList<String>();
						for(File file : curFile.listFiles()){
							if(file.isDirectory()){
								dirs.add(file.getAbsolutePath());
							}
						}
						if(dirs.size() > 0){
							// The first level queued has nothing above it to go back to.
							if(!levelStack.isEmpty())
								dirs.add(0, context.getString(R.string.fsa_tv_back));
							levelStack.add(dirs);
						}
					}
				}
				
			}
		} while (index >= 0);
				
		// The shown list is the parent's listing, so the starting folder appears in it with its
		// radio checked, because the title equals its path. An empty levelStack leaves the list empty.
		if(levelStack != null && levelStack.size() >= 1)
			directoryPaths = levelStack.get(levelStack.size() - 1);
		
		adapter = new FileAdapter();
		lvFolders.setAdapter(adapter);  
	    // Radio checks are not driven by the ListView's checked position; getView derives them
	    // from the title text.
	    lvFolders.setChoiceMode(ListView.CHOICE_MODE_SINGLE);	    
	    lvFolders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Back is recognised by its label text, the same string inserted at index 0 of
				// every level that has a parent.
				String path = directoryPaths.get(position);
				
				if(!context.getString(R.string.fsa_tv_back).equals(path)){
					File dir = new File(path);
					ArrayList<String> dirs = new ArrayList<String>();
					
					File[] files = dir.listFiles();
					if(files != null){
						for(File file : files){
							if(file.isDirectory()){
								dirs.add(file.getAbsolutePath());
							}
						}
					}
					
					// A folder without subfolders is not entered: the list and the title stay as
					// they were, and a toast explains why.
					if(dirs.size() > 0){
						tvTitle.setText(path);
						dirs.add(0, context.getString(R.string.fsa_tv_back));
						directoryPaths = dirs;
						levelStack.add(directoryPaths);
						adapter.notifyDataSetChanged();
					}else{
						ToastUtil.makeText(context, R.string.fsd_i_without_children, Toast.LENGTH_SHORT).show();
					}
				}else{
					// Back pops one level. The title is the restored level's last entry (never the
					// Back label) cut at its last slash, so "/mnt/sdcard/Music" gives "/mnt/sdcard".
					levelStack.remove(levelStack.size() - 1);					
					// Back rows exist only on levels above the first, so after the pop at least
					// one level remains to show.
					directoryPaths = levelStack.get(levelStack.size() - 1);
					adapter.notifyDataSetChanged();
					String title = directoryPaths.get(directoryPaths.size() - 1);
					title = title.substring(0, title.lastIndexOf("/"));
					tvTitle.setText(title);
				}
			}
	    });
	}
	
	/**
	 * Sends the title text as shown. That is the starting path unless the user navigated or picked
	 * a row.
	 */
	private View.OnClickListener okClick = new View.OnClickListener() {

		@Override
		public void onClick(View view) {	
			if(onSelectedCompleted != null){
				onSelectedCompleted.complete(tvTitle.getText().toString());
			}
			dialog.dismiss();
		}
	};
	
	private View.OnClickListener cancelClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// Closes without calling the callback, so the caller hears nothing on cancel.
			try {
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	class FileAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return directoryPaths != null ? directoryPaths.size() : 0;
		}

		@Override
		public String getItem(int position) {
			// Returns null for a position outside the current list.
			String file = null;
			try {
				file = directoryPaths.get(position);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return file;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if(convertView == null){
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.folder_selected_adapter, null);
				viewHolder.textView = (TextView)convertView.findViewById(R.id.fsa_tv_title);
				viewHolder.radioButton = (RadioButton)convertView.findViewById(R.id.fsa_rb_checked);
				// The listener is attached once per inflated row, and recycled rows are reused at
				// other positions. The row's position is therefore read from the tag, which is
				// refreshed on every bind.
				viewHolder.radioButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						RadioButton radioButton = (RadioButton)view;
						if(radioButton.isChecked()){
							int pos = Integer.valueOf(radioButton.getTag().toString());
							tvTitle.setText(directoryPaths.get(pos));
						}else{
							tvTitle.setText("");
						}
						// Redrawing is what clears the old check, because a row shows as checked
						// only when its path equals the title.
						adapter.notifyDataSetChanged();
					}
				});
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			String path = directoryPaths.get(position);		
			String name;
			// Shows the part after the last slash, so "/mnt/sdcard/Music" shows "Music". The Back
			// label, and a path whose only slash is at 0, are shown whole.
			if(path.lastIndexOf("/") > 0){
				name = path.substring(path.lastIndexOf("/") + 1);
			}else{
				name = path;
			}
			viewHolder.textView.setText(name);
			if(context.getString(R.string.fsa_tv_back).equals(path)){
				// INVISIBLE rather than GONE, so the Back row keeps the same layout width as
				// folder rows.
				viewHolder.radioButton.setVisibility(View.INVISIBLE);
			}else{
				viewHolder.radioButton.setVisibility(View.VISIBLE);
				if(!TextUtils.isEmpty(tvTitle.getText().toString()) && tvTitle.getText().toString().equals(path)){
					viewHolder.radioButton.setChecked(true);
				}else{
					viewHolder.radioButton.setChecked(false);
				}
			}
			
			viewHolder.radioButton.setTag(String.valueOf(position));
			
			
			return convertView;
		}
		
		class ViewHolder{
			TextView textView;
			RadioButton radioButton;
		}
		
	}
	
	/**
	 * Receives the title text at the moment OK is pressed.
	 */
	public interface OnSelectedCompleted{
		void complete(String path);
	}
	
}
