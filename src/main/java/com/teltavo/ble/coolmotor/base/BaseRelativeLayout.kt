/*
 * Base for custom relative layouts: each constructor inflates the subclass layout into this view,
 * applies the XML attributes when they are given, then calls the subclass setup hook.
 */
package com.teltavo.ble.coolmotor.base

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

abstract class BaseRelativeLayout : RelativeLayout {

    constructor(context: Context): super(context){
        initLayout(context, null)
    }
    constructor(context: Context, attrs: AttributeSet?)  : super(context, attrs) {
        initLayout(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initLayout(context,attrs)
    }


    /**
     * This runs during the superclass constructor, so subclass property initializers haven't run
     * yet when getLayoutId, initAttr and initAfter are called.
     */
    private fun initLayout(context: Context, attrs: AttributeSet?) {
        View.inflate(context, getLayoutId(), this)
        attrs?.let {
            initAttr(it)
        }
        initAfter()
    }

    protected abstract fun getLayoutId(): Int
    protected open fun initAttr(attrs: AttributeSet){

    }

    protected abstract fun initAfter()
}
