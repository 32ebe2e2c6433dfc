/*
 * Base popup that inflates its layout, then applies full width, popHeight's height, focus,
 * outside-touch dismissal, a transparent background and getAnimId's animation before handing over
 * to initAfterViews.
 */
package com.teltavo.ble.coolmotor.base

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

/**
 * Popup built from initLayout in the constructor, so subclasses can use their views as soon as
 * they are created.
 */
abstract class BasePopupWindow(protected val mContext: Context) : PopupWindow(mContext) {

    /**
     * Inflated while the superclass part is being constructed, so initLayout, popHeight, getAnimId
     * and initAfterViews all run before any subclass field is initialised and must not rely on
     * one.
     */
    @JvmField
    protected val mView: View = LayoutInflater.from(mContext).inflate(initLayout(), null)

    init {
        contentView = mView
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = popHeight()
        isFocusable = true
        isOutsideTouchable = true
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        animationStyle = getAnimId()
        initAfterViews()
    }

    fun getMView(): View = mView

    abstract fun getAnimId(): Int

    abstract fun initLayout(): Int

    abstract fun initAfterViews()

    open fun popHeight(): Int = ViewGroup.LayoutParams.WRAP_CONTENT
}
