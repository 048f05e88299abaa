/*
 * Shows a panel that lists songs filtered by a selected category or author, with one horizontal
 * gallery for categories, one for authors, and a list of the matching songs. The constructor
 * starts CpAsyncTask, which shows a loading animation, fetches the shared
 * CategorisePanelController and builds the three adapters on a background thread. It then inflates
 * the real layout, wires the views and registers a broadcast receiver. The controller holds the
 * lists and the selected author and category indices; the panel only re-captures them, notifies
 * adapters and updates labels, title and buttons. Per-song and bulk actions each run in a small
 * AsyncTask that shows a blocking wait dialog, calls the controller in the background, then
 * dismisses the dialog, most of them after refreshing.
 */
package com.dalvelio.player.view.categorise;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.dalvelio.player.R;
import com.dalvelio.player.controller.CategorisePanelController;
import com.dalvelio.player.controller.ExternalStorageStateController;
import com.dalvelio.player.controller.NetworkStateController;
import com.dalvelio.player.model.po.Song;
import com.dalvelio.player.utils.GaUtil;
import com.dalvelio.player.view.FinishDialog;

/**
 * Custom RelativeLayout whose only constructor takes an AttributeSet, so it is created from XML;
 * its visible children come from inflating layouts into itself, first the loading overlay and
 * later the panel layout.
 */
public class CategorisePanel extends RelativeLayout {
    private static final String tag = "CategorisePanel";

    /**
     * Assigned only in CpAsyncTask.doInBackground; init, every refresh method and every callback
     * dereference it, so all of them rely on that task having finished.
     */
    private CategorisePanelController categorisePanelController;
    private CategoryDetailAdapter categoryDetailAdapter;
    private TextView tvCategoryDetailsTitle;
    private TextView tvCategoryDetailsEmpty;
    private TextView tvCategoriesEmpty;
    private TextView tvAuthorsEmpty;
    private Button btnDeleteALl;
    private Button btnAddAllToPlayList;
    private Button btnAddAllToDownloadList;
    private ListView lvCategoryDetails;
    private Gallery gvCategories;
    private Gallery gvAuthors;

    private CategoryAdapter categoryAdapter;
    private AuthorAdapter authorAdapter;

    private Context context;
    private CategoriseReceiver categoriseReceiver;

    /**
     * Loading overlay added by CpAsyncTask.onPreExecute; once loading ends it is set GONE but
     * stays in the hierarchy.
     */
    private RelativeLayout rlGif;
    private GifView gifView;

    /**
     * Returns at once. The fields for views, adapters and the controller stay null until
     * CpAsyncTask runs, and onPostExecute then calls getViews and init on the UI thread. The null
     * String[] cast only fills the varargs parameter, and doInBackground ignores it.
     */
    public CategorisePanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        CpAsyncTask cpAsyncTask = new CpAsyncTask();
        cpAsyncTask.execute((String[]) null);
    }

    @Override
    public void setVisibility(int visibility) {
        // refresh author and category when category panel visible
        if (getVisibility() != visibility) {
            // Comparing with the current visibility means a repeated VISIBLE call does nothing, so
            // the page view and the three refreshes run only on a real change, such as GONE to
            // VISIBLE; any other value goes straight to super.
            switch (visibility) {
                case View.VISIBLE:
                    gaUtil.trackPageView("CategorisePanel");
                    this.refreshCategories();
                    this.refreshAuthors();
                    this.refreshCategoryDetails();
                    break;
            }
        }

        super.setVisibility(visibility);
    }

    /**
     * Analytics helper, obtained in init from the application context; setVisibility and every
     * handler use it for page views and events.
     */
    private GaUtil gaUtil;

    /**
     * Inflates the panel layout into this view, next to the loading overlay already present, and
     * caches its children. Must run before init, which dereferences every one of these fields.
     */
    private void getViews() {
        LayoutInflater.from(this.context).inflate(R.layout.categorise_panel, this);
        this.tvCategoryDetailsTitle = (TextView) this.findViewById(R.id.cp_tv_category_details_title);
        this.btnDeleteALl = (Button) this.findViewById(R.id.cp_btn_delete_all);
        this.btnAddAllToPlayList = (Button) this.findViewById(R.id.cp_btn_add_all_to_playlist);
        this.btnAddAllToDownloadList = (Button) this.findViewById(R.id.cp_btn_add_all_to_download_list);
        this.tvCategoryDetailsEmpty = (TextView) this.findViewById(R.id.cp_tv_category_details_empty);
        this.lvCategoryDetails = (ListView) this.findViewById(R.id.cp_lv_category_details);
        this.tvCategoriesEmpty = (TextView) this.findViewById(R.id.cp_tv_categories_empty);
        this.tvAuthorsEmpty = (TextView) this.findViewById(R.id.cp_tv_authors_empty);
        this.gvCategories = (Gallery) this.findViewById(R.id.cp_glr_categories);
        this.gvAuthors = (Gallery) this.findViewById(R.id.cp_glr_authors);
    }

    /**
     * Wires listeners and adapters, then sets the detail empty label, title and bulk buttons from
     * whatever the controller currently holds. No capture is done here, so the first real capture
     * happens on the next refresh.
     */
    private void init() {
        this.gaUtil = GaUtil.getInstance(this.context.getApplicationContext());

        //delete all click
        this.btnDeleteALl.setOnClickListener(this.deleteAllClick);

        //add all to playlist click
        this.btnAddAllToPlayList.setOnClickListener(this.addAllToPlaylistClick);

        //add all to download list click
        this.btnAddAllToDownloadList.setOnClickListener(this.addAllToDownloadListClick);

        //category details adapter
        lvCategoryDetails.setAdapter(this.categoryDetailAdapter);

        if (this.categorisePanelController.getCategoryDetailItems().size() == 0) {
            this.tvCategoryDetailsEmpty.setVisibility(VISIBLE);
        } else {
            this.tvCategoryDetailsEmpty.setVisibility(GONE);
        }

        // The title resource is a format pattern taking the item count as text, and Html.fromHtml
        // lets it carry markup; with 12 items the argument is "12". If this fails, it is logged at
        // verbose level and the layout's default text stays.
        try {
            this.tvCategoryDetailsTitle.setText(Html.fromHtml(String.format(this.context.getString(R.string.cp_tv_category_details_title),
                    String.valueOf(this.categorisePanelController.getCategoryDetailItems().size()))));
        } catch (Exception ex) {
            Log.v(tag, "tvCategoryDetailsTitle:" + ex.getMessage());
        }

        // All three are hidden first and each is shown only if the controller allows it, so the
        // visible set matches the controller no matter what the layout declared.
        this.btnAddAllToDownloadList.setVisibility(INVISIBLE);
        this.btnAddAllToPlayList.setVisibility(INVISIBLE);
        this.btnDeleteALl.setVisibility(INVISIBLE);

        if (this.categorisePanelController.isAllowAddAllToDownloadList()) {
            this.btnAddAllToDownloadList.setVisibility(VISIBLE);
        }

        if (this.categorisePanelController.isAllowAddAllToPlaylist()) {
            this.btnAddAllToPlayList.setVisibility(VISIBLE);
        }

        if (this.categorisePanelController.isAllowDeleteAll()) {
            this.btnDeleteALl.setVisibility(VISIBLE);
        }

        this.gvCategories.setAdapter(categoryAdapter);
        this.gvAuthors.setAdapter(authorAdapter);

        // These two empty labels are only ever set VISIBLE here, never hidden; refreshCategories
        // and refreshAuthors switch them both ways later.
        if (this.categorisePanelController.getCategories().size() == 0) {
            this.tvCategoriesEmpty.setVisibility(VISIBLE);
        }

        if (this.categorisePanelController.getAuthors().size() == 0) {
            this.tvAuthorsEmpty.setVisibility(VISIBLE);
        }
    }

    //region Click

    //add all to download list click
    private View.OnClickListener addAllToDownloadListClick = new OnClickListener() {
        // Passes the localized progress text as the only parameter. The task shows it in the wait
        // dialog, calls addAllToDownloadList on the controller, then refreshes the detail list
        // before dismissing.
        public void onClick(View v) {
            try {
                AddAllToDownloadListAsyncTask addAllToDownloadListAsyncTask = new AddAllToDownloadListAsyncTask();
                addAllToDownloadListAsyncTask.execute(CategorisePanel.this.context.getString(R.string.pl_i_add_all_to_download_list));

                //track event
                gaUtil.trackEvent("CategorisePanel", "addAllToDownloadListClick", "", 0);
            } catch (Exception ex) {
                Log.e(tag, "addAllToDownloadListClick:" + ex.getMessage());
            }
        }
    };

    //add all to playlist click
    private View.OnClickListener addAllToPlaylistClick = new OnClickListener() {
        // The task shows the text, calls addAllToPlaylist on the controller, then only dismisses
        // its dialog, so no list or button is refreshed afterwards.
        public void onClick(View v) {
            try {
                AddAllToPlaylistAsyncTask addAllToPlaylistAsyncTask = new AddAllToPlaylistAsyncTask();
                addAllToPlaylistAsyncTask.execute(CategorisePanel.this.context.getString(R.string.pl_i_add_all_to_play_list));

                //track event
                gaUtil.trackEvent("CategorisePanel", "addAllToPlaylistClick", "", 0);
            } catch (Exception ex) {
                Log.e(tag, "deleteAllClick:" + ex.getMessage());
            }
        }
    };

    //delete all click
    private View.OnClickListener deleteAllClick = new OnClickListener() {
        // After the controller's deleteAll, the task refreshes details, categories and authors,
        // because all three views read from lists the controller re-captures.
        public void onClick(View v) {
            try {
                DeleteAllAsyncTask deleteAllAsyncTask = new DeleteAllAsyncTask();
                deleteAllAsyncTask.execute(CategorisePanel.this.context.getString(R.string.pl_i_delete_all));

                //track event
                gaUtil.trackEvent("CategorisePanel", "deleteAllClick", "", 0);

            } catch (Exception ex) {
                Log.e(tag, "deleteAllClick:" + ex.getMessage());
            }
        }
    };

    //authorAdapterrCallback
    private AuthorAdapter.AuthorAdapterrCallback authorAdapterrCallback = new AuthorAdapter.AuthorAdapterrCallback() {
        // Selecting an author clears the category selection, so at most one filter is active.
        // Tapping the selected author again toggles it off. With author 2 selected, tapping 2 sets
        // -1 and the details return to the unfiltered title, while tapping 3 selects 3. The
        // details are refreshed before both galleries.
        public void isSelected(int location) {
            try {
                // Set selected category none
                CategorisePanel.this.categorisePanelController.setSelectedCategoryIndex(-1);

                //set author which selected state
                if (CategorisePanel.this.categorisePanelController.getSelectedAuthorIndex() == location) {
                    CategorisePanel.this.categorisePanelController.setSelectedAuthorIndex(-1);
                } else {
                    CategorisePanel.this.categorisePanelController.setSelectedAuthorIndex(location);
                }

                //refresh
                CategorisePanel.this.refreshCategoryDetails();
                CategorisePanel.this.refreshCategories();
                CategorisePanel.this.refreshAuthors();

                //track event
                gaUtil.trackEvent("CategorisePanel", "authorAdapterrCallback.isSelected", "", 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    //categoryAdapterCallback
    private CategoryAdapter.CategoryAdapterCallback categoryAdapterCallback = new CategoryAdapter.CategoryAdapterCallback() {
        // Mirror of the author callback: the author selection is cleared and the category index
        // toggles. With category 0 selected, tapping 0 gives -1, and tapping 1 gives 1. Then
        // details, categories and authors are refreshed in that order.
        public void isSelected(int location) {
            try {
                // Set selected author none
                CategorisePanel.this.categorisePanelController.setSelectedAuthorIndex(-1);

                //set category which selected state
                if (CategorisePanel.this.categorisePanelController.getSelectedCategoryIndex() == location) {
                    CategorisePanel.this.categorisePanelController.setSelectedCategoryIndex(-1);
                } else {
                    CategorisePanel.this.categorisePanelController.setSelectedCategoryIndex(location);
                }

                //refresh
                CategorisePanel.this.refreshCategoryDetails();
                CategorisePanel.this.refreshCategories();
                CategorisePanel.this.refreshAuthors();

                //track event
                gaUtil.trackEvent("CategorisePanel", "categoryAdapterCallback.isSelected", "", 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    //categoryDetailAdapterCallBack
    private CategoryDetailAdapter.CategoryDetailAdapterCallBack categoryDetailAdapterCallBack = new CategoryDetailAdapter.CategoryDetailAdapterCallBack() {
        @Override
        public void play(int location) {
            // Formats the song name into a localized pattern to build the wait message, then
            // passes the message and the row index, both as strings; PlayAsyncTask parses the
            // index back. If the index is outside the current detail list, the get throws here,
            // the error is logged and no task starts.
            try {
                String message = String.format(CategorisePanel.this.context.getString(R.string.pl_i_play),
                        categorisePanelController.getCategoryDetailItems().get(location).getSong().getName());
                PlayAsyncTask playAsyncTask = new PlayAsyncTask();
                playAsyncTask.execute(message, String.valueOf(location));

                //track event
                gaUtil.trackEvent("CategorisePanel", "play", "", 0);
            } catch (Exception ex) {
                Log.e(tag, "play:" + ex.getMessage());
            }
        }

        @Override
        public void delete(int location) {
            // Message and index are passed as in play. After the controller deletes,
            // DeleteAsyncTask refreshes authors, categories and details.
            try {
                String message = String.format(CategorisePanel.this.context.getString(R.string.pl_i_delete),
                        categorisePanelController.getCategoryDetailItems().get(location).getSong().getName());
                DeleteAsyncTask deleteAsyncTask = new DeleteAsyncTask();
                deleteAsyncTask.execute(message, String.valueOf(location));

                //track event
                gaUtil.trackEvent("CategorisePanel", "delete", "", 0);
            } catch (Exception ex) {
                Log.e(tag, "delete:" + ex.getMessage());
            }
        }

        @Override
        public void categorise(int location) {
            try {
                // Unlike the other row actions, this runs no task. It constructs a
                // CategoriseDialog for the song, and the dialog's completed callback refreshes
                // authors, categories and details so a changed categorisation shows in all three.
                Song song = categorisePanelController.getCategoryDetailItems().get(location).getSong();
                new CategoriseDialog(CategorisePanel.this.context, song, new CategoriseDialog.CategoriseCallback() {
                    @Override
                    public void completed() {
                        CategorisePanel.this.refreshAuthors();
                        CategorisePanel.this.refreshCategories();
                        CategorisePanel.this.refreshCategoryDetails();
                    }
                });

                //track event
                gaUtil.trackEvent("CategorisePanel", "categorise", "", 0);
            } catch (Exception ex) {
                Log.e(tag, "categorise:" + ex.getMessage());
            }
        }

        @Override
        public void addToPlaylist(int location) {
            try {
                // Same message and index passing as play. AddToPlayListAsyncTask only dismisses
                // its dialog afterwards, with no refresh.
                String message = String.format(context.getString(R.string.pl_i_add_to_play_list),
                        categorisePanelController.getCategoryDetailItems().get(location).getSong().getName());

                AddToPlayListAsyncTask addToPlayListAsyncTask = new AddToPlayListAsyncTask();
                addToPlayListAsyncTask.execute(message, String.valueOf(location));

                //track event
                gaUtil.trackEvent("CategorisePanel", "addToPlaylist", "", 0);
            } catch (Exception ex) {
                Log.e(tag, "addToPlayingList:" + ex.getMessage());
            }
        }

        @Override
        public void addToDownloadList(int location) {
            try {
                // Same pattern. AddToDownloadListAsyncTask refreshes the detail list afterwards,
                // so the rows, title and bulk buttons follow the controller again.
                String message = String.format(context.getString(R.string.pl_i_add_to_download_list),
                        categorisePanelController.getCategoryDetailItems().get(location).getSong().getName());

                AddToDownloadListAsyncTask addToDownloadListAsyncTask = new AddToDownloadListAsyncTask();
                addToDownloadListAsyncTask.execute(message, String.valueOf(location));

                //track event
                gaUtil.trackEvent("CategorisePanel", "addToDownloadList", "", 0);
            } catch (Exception ex) {
                Log.e(tag, "addToPlayingList:" + ex.getMessage());
            }
        }
    };
    //endregion

    //region Refresh

    public void refreshCategoryDetails() {
        // The capture comes before the notify, so the adapter's redraw follows the new capture
        // rather than the previous one.
        this.categorisePanelController.captureCategoryDetailItems();

        this.categoryDetailAdapter.notifyDataSetChanged();

        if (this.categorisePanelController.getCategoryDetailItems().size() == 0) {
            this.tvCategoryDetailsEmpty.setVisibility(VISIBLE);
        } else {
            this.tvCategoryDetailsEmpty.setVisibility(GONE);
        }

        // Same hide-then-show rule as in init, run again because the allowed bulk actions can
        // change with each new capture.
        this.btnAddAllToDownloadList.setVisibility(INVISIBLE);
        this.btnAddAllToPlayList.setVisibility(INVISIBLE);
        this.btnDeleteALl.setVisibility(INVISIBLE);

        if (this.categorisePanelController.isAllowAddAllToDownloadList()) {
            this.btnAddAllToDownloadList.setVisibility(VISIBLE);
        }

        if (this.categorisePanelController.isAllowAddAllToPlaylist()) {
            this.btnAddAllToPlayList.setVisibility(VISIBLE);
        }

        if (this.categorisePanelController.isAllowDeleteAll()) {
            this.btnDeleteALl.setVisibility(VISIBLE);
        }

        // An author selection takes precedence over a category selection when both are set; the
        // gallery callbacks clear one when setting the other. An author title passes the author
        // list element itself as the second argument, while a category title passes the category's
        // getName(). With 5 items and an author selected, the arguments are "5" and that author.
        if (this.categorisePanelController.getSelectedAuthorIndex() != -1) {
            this.tvCategoryDetailsTitle.setText(Html.fromHtml(String.format(this.context.getString(R.string.cp_tv_category_details_title_author), String.valueOf(this.categorisePanelController.getCategoryDetailItems().size()), this.categorisePanelController.getAuthors().get(this.categorisePanelController.getSelectedAuthorIndex()))));
        } else if (this.categorisePanelController.getSelectedCategoryIndex() != -1) {
            this.tvCategoryDetailsTitle.setText(Html.fromHtml(String.format(this.context.getString(R.string.cp_tv_category_details_title_category), String.valueOf(this.categorisePanelController.getCategoryDetailItems().size()), this.categorisePanelController.getCategories().get(this.categorisePanelController.getSelectedCategoryIndex()).getName())));
        } else {
            // With no selection, the title carries only the count, as in init.
            this.tvCategoryDetailsTitle.setText(Html.fromHtml(String.format(this.context.getString(R.string.cp_tv_category_details_title), String.valueOf(this.categorisePanelController.getCategoryDetailItems().size()))));
        }
    }

    public void refreshCategories() {
        // Re-captures the categories, then notifies the gallery adapter; the empty label is shown
        // for zero categories and hidden otherwise.
        this.categorisePanelController.captureCategories();

        this.categoryAdapter.notifyDataSetChanged();

        if (this.categorisePanelController.getCategories().size() == 0) {
            this.tvCategoriesEmpty.setVisibility(VISIBLE);
        } else {
            this.tvCategoriesEmpty.setVisibility(GONE);
        }
    }

    public void refreshAuthors() {
        // Same capture, notify and empty-label steps for the author gallery.
        this.categorisePanelController.captureAuthors();
        this.authorAdapter.notifyDataSetChanged();

        if (this.categorisePanelController.getAuthors().size() == 0) {
            this.tvAuthorsEmpty.setVisibility(VISIBLE);
        } else {
            this.tvAuthorsEmpty.setVisibility(GONE);
        }
    }

    //register receiver
    private void registerReceiver() {
        // Registers on the panel's context for four download-service actions and two state
        // actions; a failure is only logged. It is called from CpAsyncTask.onPostExecute and pairs
        // with unregister.
        try {
            categoriseReceiver = new CategoriseReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.dalvelio.player.downservice.srvcompletedsong");
            intentFilter.addAction("com.dalvelio.player.downservice.srvcursong");
            intentFilter.addAction("com.dalvelio.player.downservice.srvdeletecompeted");
            intentFilter.addAction("com.dalvelio.player.downservice.srvallcompeleted");
            intentFilter.addAction("is_wifi_action");
            intentFilter.addAction("is_media_mounted");
            this.context.registerReceiver(categoriseReceiver, intentFilter);
        } catch (Exception ex) {
            Log.e(tag, "registerPlaylistReceiver:" + ex.getMessage());
        }
    }

    //unregister
    public void unregister() {
        try {
            // The receiver is only created once CpAsyncTask has built the panel, so before that
            // there is nothing to unregister.
            if (this.categoriseReceiver != null) {
                this.context.unregisterReceiver(categoriseReceiver);
            }
        } catch (Exception ex) {
            Log.e(tag, "unregister:" + ex.getMessage());
        }
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and can touch views
     * directly.
     */
    public class CategoriseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The four download-service actions refresh only the detail list; the wifi and media
            // actions may refresh all three views.
            String action = intent.getAction();

            if (action.equals("com.dalvelio.player.downservice.srvcompletedsong")) {
                CategorisePanel.this.refreshCategoryDetails();
            } else if (action.equals("com.dalvelio.player.downservice.srvdeletecompeted")) {
                CategorisePanel.this.refreshCategoryDetails();
            } else if (action.equals("com.dalvelio.player.downservice.srvallcompeleted")) {
                CategorisePanel.this.refreshCategoryDetails();
            } else if (action.equals("com.dalvelio.player.downservice.srvcursong")) {
                CategorisePanel.this.refreshCategoryDetails();
            } else if ("is_wifi_action".equals(action)) {
                // Refreshes if wifi is on or external storage is mounted. Only when both are false
                // does it construct a FinishDialog with the receiver's context.
                if (NetworkStateController.getInstance(context.getApplicationContext()).isWifi() || ExternalStorageStateController.getInstance(context).isMediaMounted()) {
                    CategorisePanel.this.refreshAuthors();
                    CategorisePanel.this.refreshCategories();
                    CategorisePanel.this.refreshCategoryDetails();
                } else {
                    new FinishDialog(context);
                }
            } else if ("is_media_mounted".equals(action)) {
                // The same test as the wifi branch, so either broadcast re-checks both conditions
                // before refreshing.
                if (NetworkStateController.getInstance(context.getApplicationContext()).isWifi() || ExternalStorageStateController.getInstance(context).isMediaMounted()) {
                    CategorisePanel.this.refreshAuthors();
                    CategorisePanel.this.refreshCategories();
                    CategorisePanel.this.refreshCategoryDetails();
                } else {
                    new FinishDialog(context);
                }
            }
        }
    }
    //endregion

    //region Async Task

    class AddAllToDownloadListAsyncTask extends AsyncTask<String, String, Integer> {
        /**
         * Created in onPreExecute on the UI thread, then used again by onProgressUpdate and
         * onPostExecute.
         */
        Dialog dialog;
        TextView tvMessage;

        @Override
        protected void onPreExecute() {
            // Inflates the shared wait layout with no parent, starts its gif, and puts it in a
            // dialog that cannot be cancelled, so the user cannot dismiss it while the controller
            // works. The content view is set on the window after show.
            RelativeLayout rl = (RelativeLayout) LayoutInflater.from(CategorisePanel.this.context).inflate(R.layout.dialot_util, null);
            GifView gfWaitting = (GifView) rl.findViewById(R.id.du_gv_waitting);
            gfWaitting.setGifImage(R.drawable.sp_gv_searching);
            gfWaitting.setGifImageType(GifView.GifImageType.COVER);
            tvMessage = (TextView) rl.findViewById(R.id.du_tv_message);
            dialog = new Dialog(CategorisePanel.this.context, R.style.NobackDialog);
            dialog.show();
            dialog.setCancelable(false);
            dialog.getWindow().setContentView(rl);
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // publishProgress sends params[0] to onProgressUpdate on the UI thread, because the
            // TextView must not be set from this background thread. The result is always null, and
            // onPostExecute ignores it.
            publishProgress(params[0]);
            CategorisePanel.this.categorisePanelController.addAllToDownloadList();

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            tvMessage.setText(values[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The refresh runs before the dismiss, so the list is already updated when the dialog
            // closes.
            CategorisePanel.this.refreshCategoryDetails();

            dialog.dismiss();
        }
    }

    /**
     * Same wait-dialog flow as AddAllToDownloadListAsyncTask, but it calls addAllToPlaylist and
     * onPostExecute only dismisses.
     */
    class AddAllToPlaylistAsyncTask extends AsyncTask<String, String, Integer> {
        Dialog dialog;
        TextView tvMessage;

        @Override
        protected void onPreExecute() {
            RelativeLayout rl = (RelativeLayout) LayoutInflater.from(CategorisePanel.this.context).inflate(R.layout.dialot_util, null);
            GifView gfWaitting = (GifView) rl.findViewById(R.id.du_gv_waitting);
            gfWaitting.setGifImage(R.drawable.sp_gv_searching);
            gfWaitting.setGifImageType(GifView.GifImageType.COVER);
            tvMessage = (TextView) rl.findViewById(R.id.du_tv_message);
            dialog = new Dialog(CategorisePanel.this.context, R.style.NobackDialog);
            dialog.show();
            dialog.setCancelable(false);
            dialog.getWindow().setContentView(rl);
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            publishProgress(params[0]);
            CategorisePanel.this.categorisePanelController.addAllToPlaylist();
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            tvMessage.setText(values[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            dialog.dismiss();
        }
    }

    /**
     * Row action task: params[0] is the wait message and params[1] is the row index as text, set
     * by addToDownloadList.
     */
    class AddToDownloadListAsyncTask extends AsyncTask<String, String, Integer> {
        Dialog dialog;
        TextView tvMessage;

        @Override
        protected void onPreExecute() {
            RelativeLayout rl = (RelativeLayout) LayoutInflater.from(CategorisePanel.this.context).inflate(R.layout.dialot_util, null);
            GifView gfWaitting = (GifView) rl.findViewById(R.id.du_gv_waitting);
            gfWaitting.setGifImage(R.drawable.sp_gv_searching);
            gfWaitting.setGifImageType(GifView.GifImageType.COVER);
            tvMessage = (TextView) rl.findViewById(R.id.du_tv_message);
            dialog = new Dialog(CategorisePanel.this.context, R.style.NobackDialog);
            dialog.show();
            dialog.setCancelable(false);
            dialog.getWindow().setContentView(rl);
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            publishProgress(params[0]);
            // The index was taken when the row was tapped, so it refers to the detail list as
            // captured at that moment.
            int location = Integer.valueOf(params[1]);
            CategorisePanel.this.categorisePanelController.addSongToDownloadList(location);
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            tvMessage.setText(values[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            CategorisePanel.this.refreshCategoryDetails();
            dialog.dismiss();
        }
    }

    /**
     * Row action task for adding one song to the playlist. It takes the same two parameters and
     * refreshes nothing afterwards.
     */
    class AddToPlayListAsyncTask extends AsyncTask<String, String, Integer> {
        Dialog dialog;
        TextView tvMessage;

        @Override
        protected void onPreExecute() {
            RelativeLayout rl = (RelativeLayout) LayoutInflater.from(CategorisePanel.this.context).inflate(R.layout.dialot_util, null);
            GifView gfWaitting = (GifView) rl.findViewById(R.id.du_gv_waitting);
            gfWaitting.setGifImage(R.drawable.sp_gv_searching);
            gfWaitting.setGifImageType(GifView.GifImageType.COVER);
            tvMessage = (TextView) rl.findViewById(R.id.du_tv_message);
            dialog = new Dialog(CategorisePanel.this.context, R.style.NobackDialog);
            dialog.show();
            dialog.setCancelable(false);
            dialog.getWindow().setContentView(rl);
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            publishProgress(params[0]);
            int location = Integer.valueOf(params[1]);
            CategorisePanel.this.categorisePanelController.addToPlaylist(location);
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            tvMessage.setText(values[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            dialog.dismiss();
        }
    }

    /**
     * Builds the panel in stages. onPreExecute on the UI thread shows the loading gif,
     * doInBackground gets the controller and builds the adapters, and onPostExecute builds the
     * real UI. It is started once, from the constructor.
     */
    class CpAsyncTask extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            // The controller and the three adapters are created here, off the UI thread, with this
            // panel's callbacks, before any view exists to attach them to.
            CategorisePanel.this.categorisePanelController = CategorisePanelController.getInstance(CategorisePanel.this.context);

            //init CategoryDetailAdapter
            CategorisePanel.this.categoryDetailAdapter = new CategoryDetailAdapter(CategorisePanel.this.context,
                    CategorisePanel.this.categoryDetailAdapterCallBack);

            //init categoryAdapter
            CategorisePanel.this.categoryAdapter = new CategoryAdapter(CategorisePanel.this.context,
                    CategorisePanel.this.categoryAdapterCallback);

            //init authorAdapter
            CategorisePanel.this.authorAdapter = new AuthorAdapter(CategorisePanel.this.context,
                    CategorisePanel.this.authorAdapterrCallback);

            // The return value goes to onPostExecute, which does not read it.
            return 0;
        }

        @Override
        protected void onPreExecute() {
            LayoutInflater layoutInflater = LayoutInflater.from(CategorisePanel.this.context);
            // Inflated into the panel itself, so the overlay is already showing before the panel
            // layout is added beside it in onPostExecute.
            layoutInflater.inflate(R.layout.gif, CategorisePanel.this);

            CategorisePanel.this.rlGif = (RelativeLayout) CategorisePanel.this.findViewById(R.id.gif_rl);
            CategorisePanel.this.gifView = (GifView) CategorisePanel.this.findViewById(R.id.gif_loading);
            CategorisePanel.this.gifView.setGifImage(R.drawable.loading);
            CategorisePanel.this.gifView.setGifImageType(GifView.GifImageType.COVER);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The order matters: getViews must fill the fields before init uses them, and the
            // receiver is registered after both.
            CategorisePanel.this.rlGif.setVisibility(View.GONE);

            CategorisePanel.this.getViews();
            CategorisePanel.this.init();
            // Registered only now, so its refreshes find the controller, adapters and views.
            CategorisePanel.this.registerReceiver();
        }
    }

    /**
     * Bulk delete task. After the controller's deleteAll, it refreshes details, categories and
     * authors before dismissing.
     */
    class DeleteAllAsyncTask extends AsyncTask<String, String, Integer> {
        Dialog dialog;
        TextView tvMessage;

        @Override
        protected void onPreExecute() {
            RelativeLayout rl = (RelativeLayout) LayoutInflater.from(CategorisePanel.this.context).inflate(R.layout.dialot_util, null);
            GifView gfWaitting = (GifView) rl.findViewById(R.id.du_gv_waitting);
            gfWaitting.setGifImage(R.drawable.sp_gv_searching);
            gfWaitting.setGifImageType(GifView.GifImageType.COVER);
            tvMessage = (TextView) rl.findViewById(R.id.du_tv_message);
            dialog = new Dialog(CategorisePanel.this.context, R.style.NobackDialog);
            dialog.show();
            dialog.setCancelable(false);
            dialog.getWindow().setContentView(rl);
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            publishProgress(params[0]);
            CategorisePanel.this.categorisePanelController.deleteAll();
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            tvMessage.setText(values[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            CategorisePanel.this.refreshCategoryDetails();
            CategorisePanel.this.refreshCategories();
            CategorisePanel.this.refreshAuthors();
            dialog.dismiss();
        }
    }

    /**
     * Single-row delete task. It parses the index from params[1], and onPostExecute refreshes
     * authors, categories and details before dismissing.
     */
    class DeleteAsyncTask extends AsyncTask<String, String, Integer> {
        Dialog dialog;
        TextView tvMessage;

        @Override
        protected void onPreExecute() {
            RelativeLayout rl = (RelativeLayout) LayoutInflater.from(CategorisePanel.this.context).inflate(R.layout.dialot_util, null);
            GifView gfWaitting = (GifView) rl.findViewById(R.id.du_gv_waitting);
            gfWaitting.setGifImage(R.drawable.sp_gv_searching);
            gfWaitting.setGifImageType(GifView.GifImageType.COVER);
            tvMessage = (TextView) rl.findViewById(R.id.du_tv_message);
            dialog = new Dialog(CategorisePanel.this.context, R.style.NobackDialog);
            dialog.show();
            dialog.setCancelable(false);
            dialog.getWindow().setContentView(rl);
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            publishProgress(params[0]);
            int location = Integer.valueOf(params[1]);
            CategorisePanel.this.categorisePanelController.delete(location);
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            tvMessage.setText(values[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            CategorisePanel.this.refreshAuthors();
            CategorisePanel.this.refreshCategories();
            CategorisePanel.this.refreshCategoryDetails();

            dialog.dismiss();
        }
    }

    /**
     * Single-row play task. It parses the index from params[1], calls the controller's play, and
     * onPostExecute only dismisses the dialog.
     */
    class PlayAsyncTask extends AsyncTask<String, String, Integer> {
        Dialog dialog;
        TextView tvMessage;

        @Override
        protected void onPreExecute() {
            RelativeLayout rl = (RelativeLayout) LayoutInflater.from(CategorisePanel.this.context).inflate(R.layout.dialot_util, null);
            GifView gfWaitting = (GifView) rl.findViewById(R.id.du_gv_waitting);
            gfWaitting.setGifImage(R.drawable.sp_gv_searching);
            gfWaitting.setGifImageType(GifView.GifImageType.COVER);
            tvMessage = (TextView) rl.findViewById(R.id.du_tv_message);
            dialog = new Dialog(CategorisePanel.this.context, R.style.NobackDialog);
            dialog.show();
            dialog.setCancelable(false);
            dialog.getWindow().setContentView(rl);
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            publishProgress(params[0]);
            int location = Integer.valueOf(params[1]);
            CategorisePanel.this.categorisePanelController.play(location);
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            tvMessage.setText(values[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            dialog.dismiss();
        }
    }
    //endregion
}
