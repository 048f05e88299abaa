package com.dalvelio.player.view;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvelio.player.AppTestBase;
import com.dalvelio.player.Device;
import com.dalvelio.player.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainTest extends AppTestBase {

    @Test
    public void firstRunReachesMainScreenWithPlaylist() throws Exception {
        Main main = Device.firstRun(Device.mediaLibrary());
        assertEquals(View.GONE, main.findViewById(R.id.l_rl).getVisibility());
        ListView list = main.findViewById(R.id.pl_lv_play_list);
        assertTrue(list.getAdapter().getCount() > 0);
        assertEquals(String.valueOf(list.getAdapter().getCount()),
                ((TextView) main.findViewById(R.id.pl_tv_list_size)).getText().toString());
        assertTrue(main.findViewById(R.id.pp_tv_title).isShown());
        assertTrue(main.findViewById(R.id.np_btn_playlist).isShown());
    }
}
