/*
 * Abstract BaseNodeAdapter subclass that adds no members of its own.
 */
package com.teltavo.ble.coolmotor.ui.adapter

import com.chad.library.adapter.base.BaseNodeAdapter

abstract class MyBaseNodeAdapter : BaseNodeAdapter()
