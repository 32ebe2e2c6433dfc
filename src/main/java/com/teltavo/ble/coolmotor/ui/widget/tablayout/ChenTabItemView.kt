/*
 * Bottom tab item that inflates view_tab_bottom into itself, then gets its icon and label from
 * initRes and initText, which return this so the calls can be chained; setSelected passes the
 * selection state on to the image and label so the icon and text show their active look.
 */
package com.teltavo.ble.coolmotor.ui.widget.tablayout

import android.content.Context
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.teltavo.ble.coolmotor.R

class ChenTabItemView(context: Context) : LinearLayout(context) {

    init {
        // Passing this as the root attaches the inflated layout to this LinearLayout, so
        // findViewById below can find img and tvName.
        View.inflate(context, R.layout.view_tab_bottom, this)
    }

    /**
     * Order matters: a StateListDrawable uses the first state set that matches, and the empty set
     * matches every state, so the selected icon must be added before it.
     */
    fun initRes(icon: Int, iconActive: Int): ChenTabItemView {
        val drawable = StateListDrawable()
        drawable.addState(
            intArrayOf(android.R.attr.state_selected),
            ContextCompat.getDrawable(context, iconActive)
        )
        drawable.addState(IntArray(0), ContextCompat.getDrawable(context, icon))
        val img = findViewById<ImageView>(R.id.img)
        img.setImageDrawable(drawable)
        return this
    }

    fun initText(text: String): ChenTabItemView {
        val tvName = findViewById<TextView>(R.id.tvName)
        tvName.text = text
        return this
    }


    /**
     * Also sets the state directly on img and tvName, so the selector drawable switches to
     * iconActive.
     */
    override fun setSelected(select: Boolean) {
        super.setSelected(select)
        val img = findViewById<ImageView>(R.id.img)
        img.setSelected(select)
        val tvName = findViewById<TextView>(R.id.tvName)
        tvName.setSelected(select)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }
}
