/*
 * Holds the fixed product catalogue for the batch product picker and builds it again as a new list
 * on every call.
 */
package com.teltavo.ble.batch.test

object BatchUtil {


    /**
     * Returns a new mutable list on each call, so a caller can change it without affecting later
     * calls; the insertion order here is the display order, and the row numbers in ProductAdapter
     * follow it.
     */
    fun getProducts(): List<BatchProductBean> {
        val list: MutableList<BatchProductBean> = ArrayList()
        list.add(BatchProductBean("车内灯带", "N1", "MIC Light", "B1000-N1"))
        list.add(BatchProductBean("车内幻彩灯带", "N2", "MIC Light", "B1000-N2"))
        list.add(BatchProductBean("车内灯带", "N3", "MIC Light", "B1000-N3"))
        list.add(BatchProductBean("轮廓灯", "V1", "MIC Light", "B1000-V1"))
        list.add(BatchProductBean("旗杆灯", "P1", "MIC Light", "B4000-P1"))
        list.add(BatchProductBean("车底灯", "X1(RGB三路)", "Mgroup Light", "Magical-x1"))
        list.add(BatchProductBean("车底灯", "Q1(客户用)", "Mgroup Light", "Magical-Q1"))
        list.add(BatchProductBean("车底灯", "Q1(RGB三路)", "MIC Light", "Rock Light-3Q1"))
        list.add(BatchProductBean("车底灯", "X2(RGB三路)", "MIC Light", "Rock Light-3X2"))
        list.add(BatchProductBean("车底灯", "Q1(自用)", "mictuning", "Rock Light-Q1"))
        list.add(BatchProductBean("车底灯", "CM(RGB三路)", "MIC Light", "Rock Light-CM"))
        list.add(BatchProductBean("车底灯", "C3", "mictuning", "Rock Light-C3"))
        // This entry passes one more string than the others, which pass four.
        list.add(BatchProductBean("车底灯", "C1,C2", "mictuning", "Rock Light-C1", "Rock Light-C2"))
        list.add(BatchProductBean("长条灯", "M2", "mictuning", "B2000-M2"))
        list.add(BatchProductBean("工作灯", "K2", "mictuning", "B2000-K2"))
        list.add(BatchProductBean("小工作灯", "K1", "mictuning", "B2000-K1"))
        return list
    }


}
