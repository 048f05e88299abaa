/*
 * Holds one page of results of any type: the page's items, the total count across all pages, the
 * page number and the page size. NetworkSongsUtil.searchSongs fills pno counting from 1 and num as
 * 20.
 */
package com.dalvelio.player.model;

import java.util.ArrayList;

public class Page<T> {
    private ArrayList<T> list;
    /**
     * Total over all pages, not the size of list; searchSongs falls back to the list size when the
     * site gives no total.
     */
    private int totalCount;
    private int pno;
    private int num;

    public ArrayList<T> getList() {
        return list;
    }

    public void setList(ArrayList<T> list) {
        this.list = list;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getPno() {
        return pno;
    }

    public void setPno(int pno) {
        this.pno = pno;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

}
