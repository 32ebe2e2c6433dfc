/*
 * Material TabLayout that swaps one fragment into a container as tabs are picked. Callers chain
 * setFragmentLayoutId, setFragmentTransaction and addTabItem, then call build. Each addTabItem
 * pairs the new tab with a fragment class at the same index. build sizes the fragment array, shows
 * tab 0 on a fresh start and registers the selection listener. selectTab creates a new fragment,
 * replaces the container contents and reports the change to mTabChangeListener when one is set.
 */
package com.teltavo.ble.coolmotor.ui.widget.tablayout

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.tabs.TabLayout

class ChenTabLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : TabLayout(context, attrs, defStyleAttr) {
    /**
     * Index i holds the fragment class for the tab at position i.
     */
    private val mFgClassList: MutableList<Class<out Fragment>>  = mutableListOf()

    private var mTabChangeListener: TabChangeListener? = null
    private var mFragmentCreateListener: FragmentCreateListener? = null

    private var mFg: FragmentManager? = null
    private var mContentLayoutResId: Int = -1
    /**
     * Starts at -1 so the first selectTab(0) is never skipped as a repeat.
     */
    private var mCurrentPosition = -1
    /**
     * Assigned only in build, so selectTab must not run before build.
     */
    private lateinit var mFragment: Array<Fragment?>

    fun setFragmentLayoutId(layoutId: Int): ChenTabLayout {
        mContentLayoutResId = layoutId
        return this
    }

    fun setFragmentTransaction(fm: FragmentManager): ChenTabLayout {
        mFg = fm
        return this
    }

    fun addTabItem(
        item: View,
        fragmentCls: Class<out Fragment>
    ): ChenTabLayout {
        val tab = newTab().setCustomView(item)
        this.addTab(tab)
        mFgClassList.add(fragmentCls)
        return this
    }

    /**
     * Call after every addTabItem, because the fragment array is sized from mFgClassList at this
     * point.
     */
    fun build(savedInstanceState: Bundle?) {

        // With no tabs it returns early, leaving mFragment unassigned and no listener registered.
        if (mFgClassList.size < 1) {
            return
        }
        mFragment = arrayOfNulls(mFgClassList.size)

        // When state is being restored, nothing is shown here and mCurrentPosition stays -1.
        if (null == savedInstanceState) {
            selectTab(0)
        }

        addOnTabSelectedListener(object : OnTabSelectedListener {
            override fun onTabSelected(tab: Tab) {
                selectTab(tab.position)

            }

            override fun onTabUnselected(tab: Tab) {
            }

            override fun onTabReselected(tab: Tab) {
            }
        })
    }

    private fun selectTab(targetPosition: Int) {
        // Selecting the position already shown does nothing.
        if (targetPosition != mCurrentPosition) {
            // Without a FragmentManager nothing happens, and mCurrentPosition is left unchanged.
            mFg?.let {
                val ft = it.beginTransaction()
                try {
                    // A fresh instance is made on every switch; earlier fragments are not reused.
                    mFragment[targetPosition] = mFgClassList[targetPosition].newInstance()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // The tag is the position as text, for example "2" for the third tab.
                ft.replace(mContentLayoutResId, mFragment[targetPosition]!!, targetPosition.toString())
                mCurrentPosition = targetPosition
                // commitAllowingStateLoss does not throw if the commit happens after the
                // activity's state was saved.
                ft.commitAllowingStateLoss()
                mTabChangeListener?.onTabChange(
                    targetPosition, mFragment[mCurrentPosition]!!
                )
            }

        }

    }

    interface TabChangeListener {
        fun onTabChange(position: Int, fragment: Fragment)
    }

    interface FragmentCreateListener {
        fun onFragmentCreate(fragment: Fragment)
    }

}
